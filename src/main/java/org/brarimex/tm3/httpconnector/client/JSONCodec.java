/*
 * Streams a command's JSON body over HTTP. writeTo serializes the holder's request object, and
 * readFrom copies three known response headers into the holder and parses the body into plain Java
 * maps, lists and values. Both directions reuse one 8192-char array, so reads and writes through
 * one codec must not overlap.
 */
package org.brarimex.tm3.httpconnector.client;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.apache.hc.core5.http.ContentType;
import org.brarimex.foundation3.httpclient.IHeaderProvider;
import org.brarimex.foundation3.httpclient.IStreamingCodec;
import org.brarimex.foundation3.httpclient.model.CodecException;
import org.brarimex.tm3.httpconnector.resolver.model.ExecutionObjectHolder;
import org.brarimex.tm3.httpconnector.util.ExtendedCharArrWriter;
import org.noggit.JSONParser;
import org.noggit.JSONWriter;
import org.noggit.ObjectBuilder;

public class JSONCodec implements IStreamingCodec {

    private static final int BUFFER_SIZE = 8192;

    private static final ContentType CONTENT_TYPE = ContentType.APPLICATION_JSON;

    private final char[] _buffer = new char[BUFFER_SIZE];

    private final ExecutionObjectHolder _holder;

    public JSONCodec(ExecutionObjectHolder holder) {
        _holder = holder;
    }

    @Override
    public ContentType contentType() {
        return CONTENT_TYPE;
    }

    @Override
    public void readFrom(Reader reader, IHeaderProvider provider) throws CodecException {
        try {
            // Only these three headers are kept; a header the server omits leaves no entry, which
            // JSONCommand then reads as empty.
            putFiltered(_holder.getResponseHeaderMap(), provider, "gs4tr-elt", "gs4tr-err", "gs4tr-ver");
            _holder.setResponseObject(ObjectBuilder.getVal(new JSONParser(reader, _buffer)));
        } catch (Exception e) {
            throw new CodecException(Messages.getString("JSONCodec.0"), e);
        }
    }

    @Override
    public void writeTo(Writer writer, IHeaderProvider provider) throws CodecException {
        try {
            ExtendedCharArrWriter out = new ExtendedCharArrWriter(_buffer, 0, 0, writer);
            // An indent of -1 writes compact JSON with no line breaks.
            JSONWriter jsonWriter = new JSONWriter(out, -1);
            jsonWriter.write(_holder.getRequestObject());
            // Flushing pushes whatever the wrapper still holds into writer; without it the tail of
            // the body could be lost.
            out.flush();
        } catch (Exception e) {
            throw new CodecException(Messages.getString("JSONCodec.1"), e);
        }
    }

    private void putFiltered(Map<String, String> map, IHeaderProvider provider, String... filter) {
        for (String key : filter) {
            String val = provider.getHeader(key);
            if (val != null) {
                map.put(key, val);
            }
        }
    }
}
