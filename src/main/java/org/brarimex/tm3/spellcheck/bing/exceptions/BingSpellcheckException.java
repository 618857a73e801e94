/*
 * Checked TmException subtype for spell-check service failures, built from a message alone or from
 * a message with its cause.
 */
package org.brarimex.tm3.spellcheck.bing.exceptions;

import org.brarimex.tm3.api.TmException;

public class BingSpellcheckException extends TmException {

  private static final long serialVersionUID = 1L;

  public BingSpellcheckException(String message) {
    super(message);
  }

  public BingSpellcheckException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
