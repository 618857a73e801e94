/*
 * Collects string keys for tokenization: a prefix for custom regex token keys, four complete keys
 * for the built-in tokens, and the four bare token names.
 */
package org.brarimex.tm3.api.configuration.tokenization;

public class TokenizationConstants {

  /**
   * Ends with a dot, unlike the four complete keys below.
   */
  public static final String TOKEN_CUSTOM_REGEXP = "token.custom.regexp.";

  public static final String TOKEN_DEFAULT_CURRENCY = "token.default.CURRENCY";

  public static final String TOKEN_DEFAULT_DATETIME = "token.default.DATETIME";

  public static final String TOKEN_DEFAULT_NUMBER = "token.default.NUMBER";

  public static final String TOKEN_DEFAULT_PERCENTAGE =
                                                      "token.default.PERCENTAGE";

  /**
   * Each bare name equals the suffix of the matching token.default key above.
   */
  public static final String CURRENCY_TOKEN = "CURRENCY";

  public static final String DATETIME_TOKEN = "DATETIME";

  public static final String NUMBER_TOKEN = "NUMBER";

  public static final String PERCENTAGE_TOKEN = "PERCENTAGE";
}
