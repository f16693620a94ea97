// Stand-in for the serializable fault of the bus's RMI component.
package org.objectweb.petals.tools.rmi.common.serializable;

public class Fault extends NormalizedMessage implements javax.jbi.messaging.Fault {

  private static final long serialVersionUID = 1L;
}
