package org.brarimex.foundation3.xliff.model;

/**
 * A required element, such as the source of a trans-unit, is missing.
 */
public class XliffMissingElementException extends RuntimeException {

    private static final long serialVersionUID = 2853326541978375632L;

    public XliffMissingElementException(String message) {
        super(message);
    }
}
