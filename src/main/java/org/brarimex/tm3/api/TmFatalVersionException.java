/*
 * TmException subtype with message and message-plus-cause constructors; it carries no extra state.
 */
package org.brarimex.tm3.api;

public class TmFatalVersionException extends TmException {

    public TmFatalVersionException(String message) {
	super(message);
    }

    public TmFatalVersionException(String message, Throwable cause) {
	super(message, cause);
    }
}
