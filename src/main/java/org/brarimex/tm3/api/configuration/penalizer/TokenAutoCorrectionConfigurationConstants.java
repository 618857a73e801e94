/*
 * Holds the configuration keys for token autocorrection. Each of them extends the
 * "penalizer.autocorrection.tokens" base key.
 */
package org.brarimex.tm3.api.configuration.penalizer;

public class TokenAutoCorrectionConfigurationConstants {
    public static final String CONFIG_AUTOCORRECTION_TOKENS = "penalizer.autocorrection.tokens";
    public static final String CONFIG_AUTOCORRECTION_TOKENS_FUZZY_MIN_SCORE = "penalizer.autocorrection.tokens.fuzzyminscore";
    public static final String CONFIG_AUTOCORRECTION_TOKENS_MULTIPLE_SAME_TOKEN = "penalizer.autocorrection.tokens.multiple.same.token";
}
