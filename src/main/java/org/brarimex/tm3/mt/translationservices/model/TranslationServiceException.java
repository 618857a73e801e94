package org.brarimex.tm3.mt.translationservices.model;

import org.brarimex.tm3.mt.translationservices.LocaleException;

/**
 * Service error reported by a translation service itself (search, authentication, category or
 * locale). It sits under translationservices.LocaleException so that the catch sites fit: a
 * language provider's lookup that throws model.LocaleException (DeepL) counts as an unsupported
 * direction in AbstractLanguageProvider, and WorldLingo's support check, which catches
 * translationservices.TranslationServiceException, sees every service error.
 */
public class TranslationServiceException extends LocaleException {

    private static final long serialVersionUID = 1L;

    public TranslationServiceException(String message) {
        super(message);
    }

    public TranslationServiceException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
