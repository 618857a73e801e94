/*
 * Maps each digit-grouping or decimal separator character to a lowercase name and back, so that
 * configured separator names and the characters found in numbers can be converted in either
 * direction.
 */
package org.brarimex.tm3.transcheck.components;

public enum DigitSeparatorType {
    SPACE(" ", "space"), PERIOD(".",
            "period"), COMMA(",", "comma"), NBSP("\u00a0", "nbsp"), APOSTROPHE("'",
                    "apostrophe"), ARABICCOMMA("\u060c", "arabiccomma"), ARABICDECIMAL("\u066b", "arabicdecimal");

    private String _value;
    private String _stringRepresentation;

    DigitSeparatorType(String value, String stringRepresentation) {
        this._value = value;
        this._stringRepresentation = stringRepresentation;
    }

    public String getValue() {
        return _value;
    }

    public String getStringRepresentation() {
        return _stringRepresentation;
    }

    /**
     * Lowercases the given name before comparing, so "Comma" returns "," and "NBSP" returns the
     * non-breaking space. An unknown name throws IllegalArgumentException.
     */
    public static String getCharacter(String character) {
        for (DigitSeparatorType type : values()) {
            if (character.toLowerCase().equals(type.getStringRepresentation())) {
                return type.getValue();
            }
        }
        throw new IllegalArgumentException(
                String.format("Digit grouping or decimal separator character %s is not valid!", character));
    }

    public static String getStringRepresentation(String character) {
        for (DigitSeparatorType type : values()) {
            if (character.equals(type.getValue())) {
                return type.getStringRepresentation().toLowerCase();
            }
        }
        throw new IllegalArgumentException(String
                .format("Digit grouping or decimal separator character %s used in 4-digit number in target is not valid!", character));
    }
}
