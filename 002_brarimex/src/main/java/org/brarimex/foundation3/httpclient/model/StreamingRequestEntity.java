package org.brarimex.foundation3.httpclient.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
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
    // The codec's content type must carry a charset: it feeds the Content-Encoding header and the
    // writer in writeTo.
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

  /**
   * -1 marks the length as unknown, which together with isChunked makes the body go out with
   * chunked transfer encoding.
   */
  @Override
  public long getContentLength() {
    return -1;
  }

  @Override
  public Header getContentType() {
    return _contentTypeHeader;
  }

  @Override
  public Header getContentEncoding() {
    return _contentEncodingHeader;
  }

  @Override
  public InputStream getContent() throws IOException, IllegalStateException {
    return null;
  }

  @Override
  public void writeTo(OutputStream outstream) throws IOException {
    // Each call has the codec write the whole body again from the provider.
    Writer out = new OutputStreamWriter(outstream,
        _codec.contentType().getCharset());
    _codec.writeTo(out, _provider);
    // Flushed but not closed, so the output stream stays open for the caller.
    out.flush();
  }

  @Override
  public boolean isStreaming() {
    return true;
  }

  @Override
  public void consumeContent() throws IOException {
    // Nothing to do.
  }

}
