/*
 * Adds no state or behaviour: both constructors pass the message and optional cause straight to
 * TmBackupException.
 */
package org.brarimex.tm3.api;

public class TmWfClassicBackupException extends TmBackupException
{

	private static final long serialVersionUID = -4595327144798928902L;

	public TmWfClassicBackupException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TmWfClassicBackupException(String message)
	{
		super(message);
	}
}
