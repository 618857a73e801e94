package org.brarimex.tm3.mt.translationservices.model;

/**
 * This is the main exception for error(s) occurred in the {@link Locale}.
 *
 */
public class LocaleException extends TranslationServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by WorldLingoTranslationService.createLanguage when a locale code is empty, before
     * any request is built.
     */
    public LocaleException(String message) {
        super(message);
    }

}
