// Stand-in for the serializable service endpoint of the bus's RMI component.
package org.objectweb.petals.tools.rmi.common.serializable;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.w3c.dom.DocumentFragment;

public class ServiceEndpoint implements javax.jbi.servicedesc.ServiceEndpoint, Serializable {

  private static final long serialVersionUID = 1L;

  private final QName interfaceName;
  private final QName service;
  private final String endpoint;

  public ServiceEndpoint(final QName interfaceName, final QName service, final String endpoint) {
    this.interfaceName = interfaceName;
    this.service = service;
    this.endpoint = endpoint;
  }

  /**
   * Ignores the operation and gives null, where JBI gives the endpoint's reference as a fragment.
   */
  public DocumentFragment getAsReference(final QName operationName) {
    return null;
  }

  public String getEndpointName() {
    return endpoint;
  }

  public QName[] getInterfaces() {
    return new QName[] {interfaceName};
  }

  public QName getServiceName() {
    return service;
  }
}
