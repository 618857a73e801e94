package org.brarimex.foundation3.httpclient;

import java.io.Reader;
import java.io.Writer;

import org.apache.hc.core5.http.ContentType;
import org.brarimex.foundation3.httpclient.model.CodecException;

/**
 * Data stream reader/writer
 *
 */
public interface IStreamingCodec
{
    
    /**
     * The charset of this type is sent as Accept-Charset and used to decode the response. The full
     * value must equal the response's Content-Type, ignoring whitespace.
     */
    ContentType contentType();

    /**
     * Parses request from reader
     * 
     * @param reader
     * @param headerProvider
     * @throws CodecException
     */
    void readFrom( Reader reader, IHeaderProvider headerProvider )
        throws CodecException;

    /**
     * Saves request to writer
     * @param writer
     * @param headerProvider
     * @throws CodecException
     */
    void writeTo( Writer writer, IHeaderProvider headerProvider )
        throws CodecException;

}
