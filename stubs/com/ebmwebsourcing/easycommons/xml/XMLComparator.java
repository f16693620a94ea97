// Stand-in for the easycommons XML comparator: only the members the program calls, handing the
// comparison on to XMLUnit.
package com.ebmwebsourcing.easycommons.xml;

import java.io.InputStream;

import org.xmlunit.XMLUnitException;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.builder.Input;

public final class XMLComparator {

  private XMLComparator() {
  }

  /**
   * @return true when both texts parse to the same XML, whatever their XML declaration and the
   *         whitespace-only text between elements; false when they differ or one is not XML.
   */
  public static boolean isEquivalent(final String expected, final String actual) {
    return isEquivalent(Input.fromString(expected), Input.fromString(actual));
  }

  /**
   * @return As {@link #isEquivalent(String, String)}, for two streams.
   */
  public static boolean isEquivalent(final InputStream expected, final InputStream actual) {
    return isEquivalent(Input.fromStream(expected), Input.fromStream(actual));
  }

  private static boolean isEquivalent(final Input.Builder expected, final Input.Builder actual) {
    try {
      return !DiffBuilder.compare(expected).withTest(actual).ignoreElementContentWhitespace().checkForSimilar().build().hasDifferences();
    } catch (XMLUnitException e) {
      return false;
    }
  }
}
