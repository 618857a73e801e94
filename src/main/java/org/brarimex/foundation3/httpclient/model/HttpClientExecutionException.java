/*
 * Reports an executor failure as an unchecked exception with its kind, so callers can branch on
 * getType instead of parsing the message or cause; the kind is set only in the constructors.
 */
package org.brarimex.foundation3.httpclient.model;

/**
 * Failure of an executor, with the kind of failure.
 */
public class HttpClientExecutionException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Neither constructor checks it, so it may be null.
     */
    private final HttpClientExecutionExceptionType _type;

    public HttpClientExecutionException( String message, HttpClientExecutionExceptionType type )
    {
        super( message );
        _type = type;
    }

    public HttpClientExecutionException( String message, HttpClientExecutionExceptionType type, Throwable cause )
    {
        super( message, cause );
        _type = type;
    }

    public HttpClientExecutionExceptionType getType()
    {
        return _type;
    }
}
