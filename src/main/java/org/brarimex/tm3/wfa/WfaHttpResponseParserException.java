/*
 * Unchecked exception with a disconnected flag that is set only through the message-and-flag
 * constructor or the setter; the glossary connector reports a flagged exception as
 * TmUnauthorizedIoException instead of TmParseException.
 */
package org.brarimex.tm3.wfa;

public class WfaHttpResponseParserException extends RuntimeException
{
	private static final long serialVersionUID = 7276016759069739774L;
	
	private boolean _disconnected;
	
	public boolean isDisconnected()
	{
		return _disconnected;
	}

	public void setDisconnected(boolean disconnected)
	{
		_disconnected = disconnected;
	}	
	
	public WfaHttpResponseParserException()
	{
		super();
	}

	public WfaHttpResponseParserException(String msg)
	{
		super(msg);
	}
	
	public WfaHttpResponseParserException(String msg, boolean disconnected)
	{
		super(msg);
		
		_disconnected = disconnected;
	}

	public WfaHttpResponseParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
