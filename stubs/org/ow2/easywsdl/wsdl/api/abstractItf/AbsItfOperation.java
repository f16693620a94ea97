// Stand-in for the WSDL library's abstract operation: only the MEP constants the program compares
// with an exchange's pattern.
package org.ow2.easywsdl.wsdl.api.abstractItf;

import java.net.URI;

public interface AbsItfOperation {

  /** WSDL 2.0 message exchange patterns. */
  enum MEPPatternConstants {
    IN_ONLY("http://www.w3.org/ns/wsdl/in-only"),
    IN_OUT("http://www.w3.org/ns/wsdl/in-out");

    private final URI value;

    MEPPatternConstants(final String value) {
      this.value = URI.create(value);
    }

    /**
     * @return true when pattern is this MEP's URI.
     */
    public boolean equals(final URI pattern) {
      return value.equals(pattern);
    }
  }
}
