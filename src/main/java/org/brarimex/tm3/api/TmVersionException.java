/*
 * Adds no state or behaviour: both constructors pass the message and optional cause straight to
 * TmIoException.
 */
package org.brarimex.tm3.api;

public class TmVersionException extends TmIoException {

	private static final long serialVersionUID = 286580452165248558L;

	public TmVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TmVersionException(String message) {
        super(message);
    }
}
