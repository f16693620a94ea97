// Stand-in for the easycommons UUID generator: only the member the program calls.
package com.ebmwebsourcing.easycommons.uuid;

import java.util.UUID;

public class SimpleUUIDGenerator {

  /**
   * @return A new random UUID text.
   */
  public String getNewID() {
    return UUID.randomUUID().toString();
  }
}
