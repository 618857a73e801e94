/*
 * Holds the settings for token autocorrection as a plain mutable bean. The fuzzy minimum score
 * starts at 75, multiple-same-token correction starts off, and the tokenization configuration
 * stays null until set.
 */
package org.brarimex.tm3.api.configuration.penalizer;

import org.brarimex.tm3.api.configuration.tokenization.TokenizationConfiguration;

public class TokenAutoCorrectionConfiguration {
    private boolean correctMultipleSameTokens = false;
    /**
     * The setter accepts any int and does not check or clamp the value.
     */
    private int fuzzyMinScore = 75;
    /**
     * This field has no default, so the getter returns null until the setter has been called.
     */
    private TokenizationConfiguration tokenizationConfiguration;

    public int getFuzzyMinScore() {
        return fuzzyMinScore;
    }

    public TokenizationConfiguration getTokenizationConfiguration() {
        return tokenizationConfiguration;
    }

    public boolean isCorrectMultipleSameTokens() {
        return correctMultipleSameTokens;
    }

    public void setCorrectMultipleSameTokens(boolean correctMultipleSameTokens) {
        this.correctMultipleSameTokens = correctMultipleSameTokens;
    }

    public void setFuzzyMinScore(int fuzzyMinScore) {
        this.fuzzyMinScore = fuzzyMinScore;
    }

    public void setTokenizationConfiguration(TokenizationConfiguration tokenizationConfiguration) {
        this.tokenizationConfiguration = tokenizationConfiguration;
    }
}
