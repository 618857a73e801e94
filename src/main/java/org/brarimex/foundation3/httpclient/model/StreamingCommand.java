package org.brarimex.foundation3.httpclient.model;

import java.net.URI;
import java.util.Map;

import org.brarimex.foundation3.httpclient.IStreamingCodec;

/**
 * A POST to a URI whose body is written, and whose answer is read, by a codec. The headers are
 * sent as they are when the command is executed.
 */
public class StreamingCommand<C extends IStreamingCodec>
{
    private URI                 _uri;
    private C                   _codec;
    private Map<String, String> _headers;

    public C getCodec()
    {
        return _codec;
    }

    public Map<String, String> getHeaders()
    {
        return _headers;
    }

    public URI getUri()
    {
        return _uri;
    }

    public void setCodec( C codec )
    {
        _codec = codec;
    }

    public void setHeaders( Map<String, String> headers )
    {
        _headers = headers;
    }

    public void setUri( URI uri )
    {
        _uri = uri;
    }
}
