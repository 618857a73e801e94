package org.brarimex.foundation3.httpclient;

import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;

/**
 * Runs one request and hands the response body to a parser.
 */
public interface IHttpExecutor
{
    <T> T execute( BaseHttpRequest request, IHttpResponseParser<T> responseParser );
}
