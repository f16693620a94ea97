// Stand-in for the exchange factory of the bus's RMI component: new exchanges, each with a fresh id.
package org.objectweb.petals.tools.rmi.common.serializable;

import java.io.Serializable;

public class MessageExchangeFactory implements Serializable {

  private static final long serialVersionUID = 1L;

  public MessageExchange createInOnlyExchange() {
    return new MessageExchange(MessageExchange.IN_ONLY_PATTERN);
  }

  public MessageExchange createInOutExchange() {
    return new MessageExchange(MessageExchange.IN_OUT_PATTERN);
  }

  public MessageExchange createInOptionalOutExchange() {
    return new MessageExchange(MessageExchange.IN_OPTIONAL_OUT_PATTERN);
  }

  public MessageExchange createRobustInOnlyExchange() {
    return new MessageExchange(MessageExchange.ROBUST_IN_ONLY_PATTERN);
  }
}
