/*
 * Exception type for WorldLingo service failures, extending TranslationServiceException with
 * message, message-plus-cause and cause-only constructors that each hand their arguments straight
 * to the superclass.
 */
package org.brarimex.tm3.mt.translationservices.wordlingo;

import org.brarimex.tm3.mt.translationservices.TranslationServiceException;

public class WorldLingoTranslationServiceException extends TranslationServiceException {
    private static final long serialVersionUID = -4407554271678974310L;

    public WorldLingoTranslationServiceException(String message) {
        super(message);
    }

    public WorldLingoTranslationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WorldLingoTranslationServiceException(Throwable cause) {
        super(cause);
    }
}
