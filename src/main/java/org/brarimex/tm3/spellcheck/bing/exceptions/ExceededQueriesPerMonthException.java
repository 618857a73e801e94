/*
 * A TmException subtype that callers can catch apart from other failures; it carries a message
 * and, optionally, the cause.
 */
package org.brarimex.tm3.spellcheck.bing.exceptions;

import org.brarimex.tm3.api.TmException;

public class ExceededQueriesPerMonthException extends TmException {

  private static final long serialVersionUID = 1L;

  public ExceededQueriesPerMonthException(String message) {
    super(message);
  }

  public ExceededQueriesPerMonthException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
