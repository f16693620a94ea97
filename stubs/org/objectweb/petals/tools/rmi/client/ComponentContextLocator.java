// Stand-in for the client library of the bus's RMI component: finds a component context in the
// RMI registry of the bus stand-in (org.objectweb.petals.tools.rmi.server.Bus).
package org.objectweb.petals.tools.rmi.client;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import org.objectweb.petals.tools.rmi.server.remote.interfaces.RemoteComponentContext;

public class ComponentContextLocator {

  private final String host;
  private final int port;
  private final String name;

  public ComponentContextLocator(final String host, final int port, final String name) {
    this.host = host;
    this.port = port;
    this.name = name;
  }

  /**
   * @return The component context bound under the name in the registry at host:port.
   */
  public RemoteComponentContext getComponentContext() throws RemoteException, NotBoundException {
    return (RemoteComponentContext) LocateRegistry.getRegistry(host, port).lookup(name);
  }
}
