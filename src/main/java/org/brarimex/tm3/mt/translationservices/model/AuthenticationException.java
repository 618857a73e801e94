package org.brarimex.tm3.mt.translationservices.model;

/**
 * The service rejected the credentials; the connector reports it as TmUnauthenticatedIoException.
 */
public class AuthenticationException extends TranslationServiceException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
