/*
 * Supplies a request body that an IStreamingCodec writes straight onto the connection's output
 * stream, passing it the IHeaderProvider. The writing goes through a writer in the codec's
 * charset. The entity declares itself chunked with an unknown length, so the body is sent in
 * chunks instead of being measured first. The Content-Type and Content-Encoding values are fixed
 * from the codec when the entity is built.
 */
package org.brarimex.foundation3.httpclient.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.function.Supplier;
import org.apache.hc.core5.http.message.BasicHeader;
import org.brarimex.foundation3.httpclient.IHeaderProvider;
import org.brarimex.foundation3.httpclient.IStreamingCodec;

/**
 * 
 * StreamingRequestEntity is an Apache HTTP library implementation of {@linkplain HttpEntity}.
 * This class is aimed to be used to supply request body in chunks to the server.
 * 
 *
 */
public class StreamingRequestEntity implements HttpEntity {

  private Header          _contentTypeHeader;
  private Header          _contentEncodingHeader;
  private IStreamingCodec _codec;
  private IHeaderProvider _provider;

  public StreamingRequestEntity(IStreamingCodec codec,
      IHeaderProvider provider) {
    ContentType contentType = codec.contentType();
    _contentTypeHeader = new BasicHeader("Content-Type",
        contentType.toString());
    _contentEncodingHeader = new BasicHeader("Content-Encoding",
        contentType.getCharset().toString());
    _codec = codec;
    _provider = provider;
  }

  @Override
  public boolean isRepeatable() {
    return true;
  }

  @Override
  public boolean isChunked() {
    return true;
  }

  @Override
  public long getContentLength() {
    // -1 marks the length as unknown, which matches the chunked transfer.
    return -1;
  }

  @Override
  public String getContentType() {
    return _contentTypeHeader.getValue();
  }

  @Override
  public String getContentEncoding() {
    return _contentEncodingHeader.getValue();
  }

  @Override
  public InputStream getContent() throws IOException, IllegalStateException {
    // No InputStream is offered; the body is produced only through writeTo.
    return null;
  }

  @Override
  public void writeTo(OutputStream outstream) throws IOException {
    Writer out = new OutputStreamWriter(outstream,
        _codec.contentType().getCharset());
    _codec.writeTo(out, _provider);
    // Flushes the writer so that characters still held in the encoder reach the output stream. The
    // stream itself is left open for the caller.
    out.flush();
  }

  @Override
  public boolean isStreaming() {
    return true;
  }

  @Override
  public Supplier<List<? extends Header>> getTrailers() {
    return null;
  }

  @Override
  public Set<String> getTrailerNames() {
    return Collections.emptySet();
  }

  @Override
  public void close() throws IOException {
    // Nothing to do.
  }

}
