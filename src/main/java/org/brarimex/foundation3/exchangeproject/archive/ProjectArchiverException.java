package org.brarimex.foundation3.exchangeproject.archive;

/**
 * Failure to write or read a project archive.
 */
public class ProjectArchiverException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ProjectArchiverException(String message)
	{
		super(message);
	}

	public ProjectArchiverException(Throwable cause)
	{
		super(cause);
	}
}
