/*
 * Message texts for errors raised while talking to the spell-check service, covering failed POST
 * requests, unreadable JSON or error responses, and unsupported character encodings.
 */
package org.brarimex.tm3.spellcheck.bing.exceptions;

public class BingErrorConstants {

  public static final String CANNOT_PARSE_ERROR_RESPONSE = "Cannot parse error response";
  public static final String ERROR_OCCURRED = "Error occurred";
  public static final String ERROR_OCCURRED_WHILE_EXECUTING_POST_REQUEST = "Error occurred while executing Post Request";
  public static final String ERROR_OCCURRED_WHILE_READING_JSON_DATA = "Error occurred while reading JSON data";
  public static final String THE_CHARACTER_ENCODING_IS_NOT_SUPPORTED = "The Character Encoding is not supported";

}
