// Stand-in for the serializable normalized message of the bus's RMI component: properties, content
// and attachments kept in forms that cross RMI.
package org.objectweb.petals.tools.rmi.common.serializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.jbi.messaging.MessagingException;
import javax.mail.util.ByteArrayDataSource;
import javax.security.auth.Subject;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class NormalizedMessage implements javax.jbi.messaging.NormalizedMessage, Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<String, Object> properties = new HashMap<String, Object>();
  /** Attachment bytes by name. */
  private final Map<String, byte[]> attachments = new HashMap<String, byte[]>();
  /** Attachment content types by name. */
  private final Map<String, String> contentTypes = new HashMap<String, String>();
  /** XML content, serialised without its declaration. */
  private byte[] content;

  public NormalizedMessage() {
  }

  public void addAttachment(final String id, final DataHandler handler) throws MessagingException {
    try {
      attachments.put(id, handler.getInputStream().readAllBytes());
      contentTypes.put(id, handler.getContentType());
    } catch (IOException e) {
      throw new MessagingException(e);
    }
  }

  public DataHandler getAttachment(final String id) {
    return attachments.containsKey(id) ? new DataHandler(new ByteArrayDataSource(attachments.get(id), contentTypes.get(id))) : null;
  }

  public Set getAttachmentNames() {
    return attachments.keySet();
  }

  public void removeAttachment(final String id) {
    attachments.remove(id);
    contentTypes.remove(id);
  }

  /**
   * @return A fresh source on the content at each call, or null when there is none.
   */
  public Source getContent() {
    return content == null ? null : new StreamSource(new ByteArrayInputStream(content));
  }

  public void setContent(final Source source) throws MessagingException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.transform(source, new StreamResult(buffer));
    } catch (TransformerException e) {
      throw new MessagingException(e);
    }
    content = buffer.toByteArray();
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

  public Subject getSecuritySubject() {
    return null;
  }

  /**
   * The subject is dropped, so getSecuritySubject stays null, whereas a JBI message keeps the
   * subject it is given.
   */
  public void setSecuritySubject(final Subject subject) {
  }
}
