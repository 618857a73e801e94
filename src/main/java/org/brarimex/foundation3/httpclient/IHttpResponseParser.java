package org.brarimex.foundation3.httpclient;

/**
 * Turns a response body into a result.
 */
public interface IHttpResponseParser<T>
{
    T parse( String response );
}
