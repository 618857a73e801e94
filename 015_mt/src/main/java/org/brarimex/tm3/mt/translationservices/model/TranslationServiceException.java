package org.brarimex.tm3.mt.translationservices.model;

/**
 * Service error reported by a translation service itself (search, authentication, category or
 * locale), under the common unchecked root.
 */
public class TranslationServiceException extends org.brarimex.tm3.mt.translationservices.TranslationServiceException {

    private static final long serialVersionUID = 1L;

    public TranslationServiceException(String message) {
        super(message);
    }

    public TranslationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
