// Stand-in for the easycommons string helpers: only the member the program calls.
package com.ebmwebsourcing.easycommons.lang;

public final class StringHelper {

  private StringHelper() {
  }

  public static boolean isNullOrEmpty(final String value) {
    return value == null || value.isEmpty();
  }
}
