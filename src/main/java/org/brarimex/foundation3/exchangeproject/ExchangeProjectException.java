package org.brarimex.foundation3.exchangeproject;

/**
 * Failure to read or write an exchanged project.
 */
public class ExchangeProjectException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ExchangeProjectException(String message)
	{
		super(message);
	}

	public ExchangeProjectException(Throwable cause)
	{
		super(cause);
	}
}
