package com.ebmwebsourcing.integration.util;

/**
 * Integration test failure.
 */
public class IntegrationException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   */
  public IntegrationException(final String message) {
    // Carries only text, so the failing exception's message must be written into it.
    super(message);
  }
}
