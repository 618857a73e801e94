package org.brarimex.tm3.spellcheck.bing.exceptions;

import org.brarimex.tm3.api.TmException;

/**
 * The service refused the subscription key.
 */
public class InvalidKeyException extends TmException {

  private static final long serialVersionUID = 1L;

  public InvalidKeyException(String message) {
    super(message);
  }
}
