/*
 * A separate TmException subtype, distinct from the monthly one, so callers can catch it on its
 * own; it carries a message and, optionally, the cause.
 */
package org.brarimex.tm3.spellcheck.bing.exceptions;

import org.brarimex.tm3.api.TmException;

public class ExceededQueriesPerSecondException extends TmException {

  private static final long serialVersionUID = 1L;

  public ExceededQueriesPerSecondException(String message) {
    super(message);
  }

  public ExceededQueriesPerSecondException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
