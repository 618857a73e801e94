package org.brarimex.tm3.mt.translationservices;

/**
 * Unchecked root of the translation service errors, so response parsers can throw through the
 * HTTP executor. The errors of translationservices.model extend it.
 */
public class TranslationServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TranslationServiceException(String message) {
        super(message);
    }

    public TranslationServiceException(Throwable cause) {
        super(cause);
    }

    public TranslationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
