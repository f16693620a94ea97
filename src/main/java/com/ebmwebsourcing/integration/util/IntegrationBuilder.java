package com.ebmwebsourcing.integration.util;

import com.ebmwebsourcing.petals.integration.util.generated.Integration;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.InputStream;

/**
 * Reads an integration file into its model.
 */
public final class IntegrationBuilder {

  private IntegrationBuilder() {
  }

  /**
   * Build the integration model from an integration file.<br/>
   * 
   * @param integrationFile Integration file content.
   * @return Integration model.
   * @throws IntegrationException The stream is not an integration file.
   */
  public static Integration buildJavaIntegration(final InputStream integrationFile) throws IntegrationException {
    try {
      // Unmarshal throws a JAXBException when the root element is not the one bound to
      // Integration, so any other XML, even well-formed, ends as IntegrationException below. A new
      // context is built on every call.
      return (Integration) JAXBContext.newInstance(Integration.class).createUnmarshaller().unmarshal(integrationFile);
    } catch (JAXBException e) {
      // The parser's own message is in the linked exception when there is one.
      Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
      throw new IntegrationException("Invalid integration file: " + cause.getMessage());
    }
  }
}
