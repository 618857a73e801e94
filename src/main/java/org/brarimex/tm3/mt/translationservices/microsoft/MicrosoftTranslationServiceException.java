/*
 * Microsoft-specific TranslationServiceException thrown when a translation reply cannot be parsed.
 * Its constructors pass the message, the cause, or both straight to the parent.
 */
package org.brarimex.tm3.mt.translationservices.microsoft;

import org.brarimex.tm3.mt.translationservices.TranslationServiceException;

public class MicrosoftTranslationServiceException extends TranslationServiceException {

    private static final long serialVersionUID = -2908331892455723775L;

    public MicrosoftTranslationServiceException(String message) {
        super(message);
    }

    public MicrosoftTranslationServiceException(Throwable cause) {
        super(cause);
    }

    public MicrosoftTranslationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
