/*
 * Checked TmException subtype with message and message-plus-cause constructors; it carries nothing
 * beyond its type, message and cause.
 */
package org.brarimex.tm3.api;

public class TmUnsupportedRepositoryVersionException extends TmException {

    private static final long serialVersionUID = 1L;

    public TmUnsupportedRepositoryVersionException(String message) {
	super(message);
    }

    public TmUnsupportedRepositoryVersionException(String message, Throwable cause) {
	super(message, cause);
    }
}
