// Stand-in for the serializable message exchange of the bus's RMI component: one class for the
// four patterns.
package org.objectweb.petals.tools.rmi.common.serializable;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.InOptionalOut;
import javax.jbi.messaging.InOut;
import javax.jbi.messaging.RobustInOnly;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

public class MessageExchange implements javax.jbi.messaging.MessageExchange, InOnly, InOut, InOptionalOut, RobustInOnly, Serializable {

  private static final long serialVersionUID = 1L;

  public static final URI IN_ONLY_PATTERN = URI.create("http://www.w3.org/2004/08/wsdl/in-only");
  public static final URI ROBUST_IN_ONLY_PATTERN = URI.create("http://www.w3.org/2004/08/wsdl/robust-in-only");
  public static final URI IN_OUT_PATTERN = URI.create("http://www.w3.org/2004/08/wsdl/in-out");
  public static final URI IN_OPTIONAL_OUT_PATTERN = URI.create("http://www.w3.org/2004/08/wsdl/in-opt-out");

  private final String exchangeId = UUID.randomUUID().toString();
  private final URI pattern;
  /** ExchangeStatus is not serializable: its text is kept. */
  private String status = ExchangeStatus.ACTIVE.toString();
  private Exception error;
  /** Messages by lower-case name: in, out, fault. */
  private final Map<String, javax.jbi.messaging.NormalizedMessage> messages = new HashMap<String, javax.jbi.messaging.NormalizedMessage>();
  private final Map<String, Object> properties = new HashMap<String, Object>();
  private ServiceEndpoint endpoint;
  private QName service;
  private QName interfaceName;
  private QName operation;

  public MessageExchange(final URI pattern) {
    this.pattern = pattern;
  }

  public URI getPattern() {
    return pattern;
  }

  public String getExchangeId() {
    return exchangeId;
  }

  public ExchangeStatus getStatus() {
    return ExchangeStatus.valueOf(status);
  }

  public void setStatus(final ExchangeStatus status) {
    this.status = status.toString();
  }

  public Exception getError() {
    return error;
  }

  public void setError(final Exception error) {
    this.error = error;
  }

  public javax.jbi.messaging.NormalizedMessage createMessage() {
    return new NormalizedMessage();
  }

  public javax.jbi.messaging.Fault createFault() {
    return new Fault();
  }

  public javax.jbi.messaging.NormalizedMessage getMessage(final String name) {
    return messages.get(name.toLowerCase());
  }

  public void setMessage(final javax.jbi.messaging.NormalizedMessage message, final String name) {
    messages.put(name.toLowerCase(), message);
  }

  public javax.jbi.messaging.Fault getFault() {
    return (javax.jbi.messaging.Fault) getMessage("fault");
  }

  public void setFault(final javax.jbi.messaging.Fault fault) {
    setMessage(fault, "fault");
  }

  public javax.jbi.messaging.NormalizedMessage getInMessage() {
    return getMessage("in");
  }

  public void setInMessage(final javax.jbi.messaging.NormalizedMessage message) {
    setMessage(message, "in");
  }

  public javax.jbi.messaging.NormalizedMessage getOutMessage() {
    return getMessage("out");
  }

  public void setOutMessage(final javax.jbi.messaging.NormalizedMessage message) {
    setMessage(message, "out");
  }

  public Object getProperty(final String name) {
    return properties.get(name);
  }

  public void setProperty(final String name, final Object value) {
    properties.put(name, value);
  }

  public Set getPropertyNames() {
    return properties.keySet();
  }

  public ServiceEndpoint getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(final ServiceEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  public QName getService() {
    return service;
  }

  public void setService(final QName service) {
    this.service = service;
  }

  public QName getInterfaceName() {
    return interfaceName;
  }

  public void setInterfaceName(final QName interfaceName) {
    this.interfaceName = interfaceName;
  }

  public QName getOperation() {
    return operation;
  }

  public void setOperation(final QName operation) {
    this.operation = operation;
  }

  /**
   * Always false, though a JBI exchange reports true when a transaction context is held in its
   * properties.
   */
  public boolean isTransacted() {
    return false;
  }

  /**
   * Gives null instead of the CONSUMER or PROVIDER role that a JBI exchange reports for the
   * component holding it.
   */
  public Role getRole() {
    return null;
  }
}
