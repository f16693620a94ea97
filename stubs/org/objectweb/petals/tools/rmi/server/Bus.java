// Stand-in for a JBI message bus and its RMI component: binds one component context per name in an
// RMI registry on this machine, and routes exchanges between those components as a bus does.
package org.objectweb.petals.tools.rmi.server;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import org.objectweb.petals.tools.rmi.common.serializable.MessageExchangeFactory;
import org.objectweb.petals.tools.rmi.server.remote.interfaces.RemoteComponentContext;
import org.objectweb.petals.tools.rmi.server.remote.interfaces.RemoteDeliveryChannel;

public class Bus {

  /** Activated endpoints, with the component that activated each. */
  private final Map<ServiceEndpoint, Component> endpoints = new ConcurrentHashMap<ServiceEndpoint, Component>();
  /** Consumer and provider of each exchange under way, by exchange id. */
  private final Map<String, Component[]> routes = new ConcurrentHashMap<String, Component[]>();

  /**
   * Binds a component context under each name in a new RMI registry on port.
   */
  public Bus(final int port, final String... names) throws RemoteException {
    if (System.getProperty("java.rmi.server.hostname") == null) {
      System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    }
    Registry registry = LocateRegistry.createRegistry(port);
    for (String name : names) {
      registry.rebind(name, new Component(name));
    }
  }

  /**
   * @param args The registry port, then the component names (1099 and RMIComponentContext by default).
   */
  public static void main(final String[] args) throws RemoteException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
    String[] names = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"RMIComponentContext"};
    new Bus(port, names);
    System.out.println("Bus ready on port " + port + " with components " + Arrays.toString(names));
  }

  /**
   * @return The activated endpoint of that service (of that name when one is given), or null.
   */
  private Map.Entry<ServiceEndpoint, Component> find(final QName service, final String endpoint) {
    for (Map.Entry<ServiceEndpoint, Component> entry : endpoints.entrySet()) {
      if (entry.getKey().getServiceName().equals(service) && (endpoint == null || endpoint.equals(entry.getKey().getEndpointName()))) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Hands an exchange that sender sends to the other side: a new one to the component that
   * activated its endpoint, or an endpoint of its service.
   */
  private void route(final Component sender, final MessageExchange exchange) throws MessagingException {
    Component[] route = routes.get(exchange.getExchangeId());
    if (route == null) {
      ServiceEndpoint endpoint = exchange.getEndpoint();
      Map.Entry<ServiceEndpoint, Component> provider = endpoint != null ? find(endpoint.getServiceName(), endpoint.getEndpointName()) : find(exchange.getService(), null);
      if (provider == null) {
        throw new MessagingException("No endpoint is activated for the service " + exchange.getService());
      }
      route = new Component[] {sender, provider.getValue()};
      routes.put(exchange.getExchangeId(), route);
    }
    // Done or Error ends the exchange.
    if (!ExchangeStatus.ACTIVE.toString().equals(exchange.getStatus().toString())) {
      routes.remove(exchange.getExchangeId());
    }
    (sender == route[0] ? route[1] : route[0]).deliver(exchange);
  }

  /**
   * A component context and its delivery channel.
   */
  private final class Component extends UnicastRemoteObject implements RemoteComponentContext, RemoteDeliveryChannel {

    private static final long serialVersionUID = 1L;

    private final String name;
    /** Exchanges waiting for accept. */
    private final BlockingQueue<MessageExchange> queue = new LinkedBlockingQueue<MessageExchange>();
    /** Senders waiting in sendSync, by exchange id. */
    private final Map<String, BlockingQueue<MessageExchange>> waiters = new ConcurrentHashMap<String, BlockingQueue<MessageExchange>>();

    Component(final String name) throws RemoteException {
      this.name = name;
    }

    private void deliver(final MessageExchange exchange) {
      BlockingQueue<MessageExchange> waiter = waiters.remove(exchange.getExchangeId());
      (waiter != null ? waiter : queue).add(exchange);
    }

    public String getComponentName() {
      return name;
    }

    public ServiceEndpoint activateEndpoint(final QName interfaceName, final QName service, final String endpoint) {
      ServiceEndpoint serviceEndpoint = new org.objectweb.petals.tools.rmi.common.serializable.ServiceEndpoint(interfaceName, service, endpoint);
      endpoints.put(serviceEndpoint, this);
      return serviceEndpoint;
    }

    public ServiceEndpoint getEndpoint(final QName service, final String endpoint) {
      Map.Entry<ServiceEndpoint, Component> entry = find(service, endpoint);
      return entry == null ? null : entry.getKey();
    }

    public RemoteDeliveryChannel getDeliveryChannel() {
      return this;
    }

    public MessageExchange accept(final long timeout) throws MessagingException {
      try {
        return queue.poll(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        throw new MessagingException(e);
      }
    }

    public void send(final MessageExchange exchange) throws MessagingException {
      route(this, exchange);
    }

    public MessageExchange sendSync(final MessageExchange exchange) throws MessagingException {
      return sendSync(exchange, Long.MAX_VALUE);
    }

    public MessageExchange sendSync(final MessageExchange exchange, final long timeout) throws MessagingException {
      String id = exchange.getExchangeId();
      BlockingQueue<MessageExchange> reply = new ArrayBlockingQueue<MessageExchange>(1);
      waiters.put(id, reply);
      try {
        route(this, exchange);
        MessageExchange back = reply.poll(timeout, TimeUnit.MILLISECONDS);
        // A reply delivered as the time ran out is taken all the same.
        if (back == null && waiters.remove(id) == null) {
          back = reply.take();
        }
        return back;
      } catch (InterruptedException e) {
        throw new MessagingException(e);
      } finally {
        waiters.remove(id);
      }
    }

    public MessageExchangeFactory createExchangeFactory() {
      return new MessageExchangeFactory();
    }
  }
}
