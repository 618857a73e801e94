package org.brarimex.foundation3.xliff;

/**
 * XLIFF 1.2 segtype values: the unit a trans-unit stands for.
 */
public enum XliffSegtypeEnum {
    BLOCK("block"),
    PARAGRAPH("paragraph"),
    SENTENCE("sentence"),
    PHRASE("phrase");

    private final String _segType;

    XliffSegtypeEnum(String segType) {
        _segType = segType;
    }

    public String segType() {
        return _segType;
    }

    /**
     * Returns the segtype for the attribute value, or null when it is unknown.
     */
    public static XliffSegtypeEnum getSegtype(String segType) {
        for (XliffSegtypeEnum value : values()) {
            if (value._segType.equals(segType)) {
                return value;
            }
        }
        return null;
    }
}
