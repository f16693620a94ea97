/*
 * Checks that buildJavaIntegration refuses XML whose root element is not an integration by
 * throwing IntegrationException.
 */
package com.ebmwebsourcing.integration.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class IntegrationBuilderTest {

  @Test
  void aFileThatIsNotAnIntegrationFileIsRefused() {
    assertThrows(IntegrationException.class, () -> IntegrationBuilder.buildJavaIntegration(new ByteArrayInputStream("<report/>".getBytes("UTF-8"))));
  }
}
