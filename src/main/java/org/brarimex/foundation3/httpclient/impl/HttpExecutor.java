package org.brarimex.foundation3.httpclient.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.StatusLine;
import org.brarimex.foundation3.httpclient.IHttpExecutor;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.HttpClientConfiguration;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionExceptionType;

/**
 * One time HttpClient commands implementation.
 */
public class HttpExecutor
    implements IHttpExecutor
{
    private static final String DEFAULT_CHARSET = "UTF-8"; //$NON-NLS-1$

    /**
     * Shared by all calls. This class never closes it.
     */
    private final HttpClient _client;

    /**
     * Instantiates a new http executor not configurable.
     */
    public HttpExecutor()
    {
        // A null configuration asks the factory for its default client.
        _client = HttpClientFactory.getInstance().createHttpClient( null );
    }

    /**
     * Instantiates a new http executor for the provided http client instance. Usually a http client instance should be reused across a longer
     * activity which leverages pooling.
     * 
     * @param client the client
     */
    public HttpExecutor( HttpClient client )
    {
        _client = client;
    }

    /**
     * Instantiates a new http executor, creating its own http client instance with the provided configuration. Usually a http client instance should be reused across a longer
     * activity which leverages pooling.
     * 
     * @param configuration the configuration
     */
    public HttpExecutor( HttpClientConfiguration configuration )
    {
        _client = HttpClientFactory.getInstance().createHttpClient( configuration );
    }

    /*
     * (non-Javadoc)
     * @see org.brarimex.foundation3.httpclient.IHttpExecutor#execute(org.brarimex.foundation3.httpclient.model.BaseHttpRequest, org.brarimex.foundation3.httpclient.IHttpResponseParser)
     */
    @Override
    public <T> T execute( BaseHttpRequest request, IHttpResponseParser<T> responseParser )
    {
        HttpUriRequestBase method = request.getMethod();
        try
        {
            ClassicHttpResponse result = _client.executeOpen( null, method, null );
            StatusLine statusLine = new StatusLine( result );
            int statusCode = statusLine.getStatusCode();
            // Only exactly 200 is a success. Other 2xx codes, such as 204, are also reported as
            // STATUS errors.
            if ( statusCode != HttpStatus.SC_OK )
            {
                throw new HttpClientExecutionException( //
                    String.format( Messages.getString( "HttpExecutor.1" ), //$NON-NLS-1$
                                   statusCode, statusLine.getReasonPhrase() ),
                    HttpClientExecutionExceptionType.STATUS );
            }
            // The whole body is read into memory. UTF-8 is used only when the entity declares no
            // charset.
            return responseParser.parse( EntityUtils.toString( result.getEntity(), DEFAULT_CHARSET ) );
        }
        catch ( ClientProtocolException | ParseException e )
        {
            // ClientProtocolException and UnsupportedEncodingException are subclasses of
            // IOException. Their catch blocks must stay above the IOException one.
            throw new HttpClientExecutionException( Messages.getString( "HttpExecutor.2" ), //$NON-NLS-1$
                                                    HttpClientExecutionExceptionType.PROTOCOL, e );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new HttpClientExecutionException( Messages.getString( "HttpExecutor.3" ), //$NON-NLS-1$
                                                    HttpClientExecutionExceptionType.ENCODING, e );
        }
        catch ( IOException e )
        {
            throw new HttpClientExecutionException( Messages.getString( "HttpExecutor.4" ), //$NON-NLS-1$
                                                    HttpClientExecutionExceptionType.IO, e );
        }
        finally
        {
            // tell the method to release the connection
            method.reset();
        }
    }

    /**
     * Gets the client.
     * 
     * @return the client
     */
    public HttpClient getClient()
    {
        return _client;
    }
}
