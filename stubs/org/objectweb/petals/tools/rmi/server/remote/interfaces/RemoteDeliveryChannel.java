// Stand-in for the remote delivery channel of the bus's RMI component.
package org.objectweb.petals.tools.rmi.server.remote.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;

import org.objectweb.petals.tools.rmi.common.serializable.MessageExchangeFactory;

public interface RemoteDeliveryChannel extends Remote {

  /**
   * @return The next exchange sent to this component, or null when none came within timeout ms.
   */
  MessageExchange accept(long timeout) throws MessagingException, RemoteException;

  void send(MessageExchange exchange) throws MessagingException, RemoteException;

  /**
   * @return The exchange when it comes back to this component.
   */
  MessageExchange sendSync(MessageExchange exchange) throws MessagingException, RemoteException;

  /**
   * @return The exchange when it comes back to this component, or null when it did not within
   *         timeout ms.
   */
  MessageExchange sendSync(MessageExchange exchange, long timeout) throws MessagingException, RemoteException;

  MessageExchangeFactory createExchangeFactory() throws RemoteException;
}
