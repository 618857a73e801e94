/*
 * Sends a codec-driven POST and passes the response body back into the same codec. The request
 * gets an Accept-Charset header taken from the codec's charset and then the command's own headers,
 * and its body is a streaming entity that wraps the codec. A status other than 200, or a response
 * content type that differs from the request's, ends the call. Otherwise the body is decoded with
 * the codec's charset and handed to codec.readFrom. Every failure leaves as an
 * HttpClientExecutionException, and the request is reset in all cases.
 */
package org.brarimex.foundation3.httpclient.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpMessage;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.message.StatusLine;
import org.brarimex.foundation3.httpclient.IHeaderProvider;
import org.brarimex.foundation3.httpclient.IStreamingCodec;
import org.brarimex.foundation3.httpclient.IStreamingExecutor;
import org.brarimex.foundation3.httpclient.model.CodecException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionExceptionType;
import org.brarimex.foundation3.httpclient.model.StreamingCommand;
import org.brarimex.foundation3.httpclient.model.StreamingRequestEntity;

/**
 * One time HttpClient streaming commands implementation.
 */
public class StreamingExecutor
    implements IStreamingExecutor
{

    /**
     * Returns the first header's value, or null when the header is missing or its value is empty.
     * Both header providers below rely on this.
     */
    private static String getHeaderFromMessage( HttpMessage method, String headerName )
    {
        Header obsoleteHeader = method.getFirstHeader( headerName );
        if ( obsoleteHeader != null && StringUtils.isNotEmpty( obsoleteHeader.getValue() ) )
        {
            return obsoleteHeader.getValue();
        }
        return null;
    }

    /**
     * The client is supplied from outside and never closed here, so one client can serve many
     * calls.
     */
    private final HttpClient _client;

    /**
     * Instantiates a new streaming executor for the provided http client instance. Usually a http client instance should be reused across a longer
     * activity which leverages pooling.
     * 
     * @param client the client
     */
    public StreamingExecutor( HttpClient client )
    {
        _client = client;
    }

    @Override
    public void execute( final StreamingCommand<?> command )
    {
        final HttpPost method = new HttpPost( command.getUri() );
        final IStreamingCodec codec = command.getCodec();
        try
        {
            ContentType codecContentType = codec.contentType();
            method.setHeader( HttpHeaders.ACCEPT_CHARSET, codecContentType.getCharset().toString() );
            // Command headers are applied after Accept-Charset, so a command header with that name
            // replaces the value taken from the codec.
            setHeadersFromCommand( method, command );

            // The provider reads from the live request, so the codec sees the headers as they
            // stand when the body is written.
            final StreamingRequestEntity reqEntity = new StreamingRequestEntity( codec, new IHeaderProvider()
            {
                @Override
                public String getHeader( String headerName )
                {
                    return getHeaderFromMessage( method, headerName );
                }
            } );
            method.setEntity( reqEntity );
            // A null target lets the client take the host from the request URI.
            final ClassicHttpResponse result = _client.executeOpen( null, method, null );
            StatusLine statusLine = new StatusLine( result );
            int statusCode = statusLine.getStatusCode();
            // Only 200 counts as success. Other 2xx codes are also reported as STATUS failures.
            if ( statusCode != HttpStatus.SC_OK )
            {
                throw new HttpClientExecutionException( //
                    String.format( Messages.getString( "HttpExecutor.1" ), //$NON-NLS-1$
                                   statusCode, statusLine.getReasonPhrase() ),
                    HttpClientExecutionExceptionType.STATUS );
            }
            HttpEntity resEntity = result.getEntity();
            // With no response entity, nothing is read, the codec is not called back, and the
            // method returns normally.
            if ( resEntity != null )
            {
                // Whitespace is stripped and case ignored so that "text/xml; charset=UTF-8" equals
                // "text/xml;charset=utf-8", as servlet containers may rewrite the charset.
                String reqContentType = StringUtils.deleteWhitespace( reqEntity.getContentType() );
                String resContentType = StringUtils.deleteWhitespace( resEntity.getContentType() );
                // A mismatch is rejected before any of the body is read.
                if ( !reqContentType.equalsIgnoreCase( resContentType ) )
                {
                    throw new HttpClientExecutionException( Messages.getString( "StreamingExecutor.0" ), //$NON-NLS-1$
                                                            HttpClientExecutionExceptionType.ENCODING );
                }
                final InputStream content = resEntity.getContent();
                if ( content != null )
                {
                    try
                    {
                        // Decoding uses the codec's charset, which matches the response's because
                        // the content types were just compared.
                        Reader reader = new InputStreamReader( content, codecContentType.getCharset() );
                        // This provider exposes the response's headers, whereas the earlier one
                        // exposes the request's.
                        codec.readFrom( reader, new IHeaderProvider()
                        {
                            @Override
                            public String getHeader( String headerName )
                            {
                                return getHeaderFromMessage( result, headerName );
                            }
                        } );
                    }
                    finally
                    {
                        // The stream is closed even when readFrom throws.
                        content.close();
                    }
                }
            }
        }
        catch ( HttpClientExecutionException e )
        {
            // Rethrown unchanged so that STATUS and ENCODING failures are not rewrapped as IO by
            // the generic catch below.
            throw e;
        }
        catch ( ClientProtocolException e )
        {
            throw new HttpClientExecutionException( Messages.getString( "HttpExecutor.2" ), //$NON-NLS-1$
                                                    HttpClientExecutionExceptionType.PROTOCOL, e );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new HttpClientExecutionException( Messages.getString( "HttpExecutor.3" ), //$NON-NLS-1$
                                                    HttpClientExecutionExceptionType.ENCODING, e );
        }
        catch ( CodecException e )
        {
            // Codec failures are reported with the CODEC type.
            throw new HttpClientExecutionException( Messages.getString( "StreamingExecutor.1" ), //$NON-NLS-1$
                                                    HttpClientExecutionExceptionType.CODEC, e );
        }
        catch ( Exception e )
        {
            // Any other exception, runtime ones included, is reported as an IO failure.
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
     * A null header map leaves the request as it is. Removing the header first clears every
     * earlier header with that name, so each command header ends up with exactly one value.
     */
    private void setHeadersFromCommand( final HttpPost method, final StreamingCommand<?> command )
    {
        final Map<String, String> headers = command.getHeaders();
        if ( headers != null )
        {
            for ( final Map.Entry<String, String> entry : headers.entrySet() )
            {
                method.removeHeaders( entry.getKey() );
                method.setHeader( entry.getKey(), entry.getValue() );
            }
        }
    }

}
