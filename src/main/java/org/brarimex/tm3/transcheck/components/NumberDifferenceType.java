/*
 * Lists the kinds of number mismatch between source and target, each with a format message for
 * reporting it.
 */
package org.brarimex.tm3.transcheck.components;

public enum NumberDifferenceType {

    SOURCE_NUM_NOT_FOUND_IN_TARGET("\"%s\" from source was not found in target."),
    TARGET_NUMBER_NOT_FOUND_IN_SOURCE("\"%s\" from target was not found in source."),
    FOUR_DIGIT_NUMBER_CONTAINS_THOUSAND_SEPARATOR("\"%s\" in target should not contain thousand separator character '%s' for four-digit numbers."),
    FOUR_DIGIT_NUMBER_NO_THOUSAND_SEPARATOR("\"%s\" in target should contain thousand separator character '%s' for four-digit numbers."),
    INCORRECT_THOUSAND_SEPARATOR("\"%s\" does not contain the correct thousand separator character '%s'."),
    INCORRECT_DECIMAL_SEPARATOR("\"%s\" does not contain the correct decimal separator character '%s'.");

    /**
     * The first %s takes the number text; the separator cases take the separator character in
     * their second %s.
     */
    private NumberDifferenceType(String message) {
        _message = message;
    }

    private String _message;

    public String getMessage() {

        return _message;
    }
}
