package org.brarimex.tm3.mt.translationservices.model;

/**
 * A translation request failed or its reply could not be read.
 */
public class SearchException extends TranslationServiceException {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
