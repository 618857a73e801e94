package org.brarimex.tm3.mt.translationservices;

/**
 * Thrown when user tries to translate text using an unsupported language
 * direction
 */
public class LocaleException extends TranslationServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message describing the unsupported language direction.
     */
    public LocaleException(String message) {
        super(message);
    }
}
