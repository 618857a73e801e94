/*
 * Checked TmException subtype with message and message-plus-cause constructors, distinguished only
 * by its type.
 */
package org.brarimex.tm3.api;

public class TmBackupException extends TmException {

    private static final long serialVersionUID = 1L;

    public TmBackupException(String message) {
	super(message);
    }

    public TmBackupException(String message, Throwable cause) {
	super(message, cause);
    }

}
