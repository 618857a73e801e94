package org.brarimex.foundation3.xliff;

/**
 * Keys of the name="value" pairs inside {@link XliffProcessingInstructions}.
 */
public enum XliffProcessingInstructionsKeys {
    PARAGRAPH_ID("paragraph-id");

    private final String _key;

    XliffProcessingInstructionsKeys(String key) {
        _key = key;
    }

    public String key() {
        return _key;
    }
}
