// Stand-in for the remote component context of the bus's RMI component.
package org.objectweb.petals.tools.rmi.server.remote.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jbi.JBIException;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

public interface RemoteComponentContext extends Remote {

  String getComponentName() throws RemoteException;

  /**
   * Routes the exchanges addressed to this endpoint, or to its service, to this component.
   */
  ServiceEndpoint activateEndpoint(QName interfaceName, QName service, String endpoint) throws JBIException, RemoteException;

  /**
   * @return The endpoint that a component activated, or null.
   */
  ServiceEndpoint getEndpoint(QName service, String endpoint) throws RemoteException;

  RemoteDeliveryChannel getDeliveryChannel() throws RemoteException;
}
