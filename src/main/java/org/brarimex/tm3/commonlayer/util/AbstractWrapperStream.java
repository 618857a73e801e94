package org.brarimex.tm3.commonlayer.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.tm3.api.TmException;

/**
 * The <code>AbstractWrapperStream</code> serves as partial implementation for
 * an {@link java.io.InputStream} that reads its data in text batches.
 */
public abstract class AbstractWrapperStream extends InputStream {

  private byte[] _buffer;
  /**
   * The same encoding turns both the header and every batch into bytes.
   */
  private String _encoding = Encoding.UTF_8.getEncoding();
  private int _pos = 0;

  public AbstractWrapperStream(String header) throws TmException {
    setHeader(header);
  }

  @Override
  public int read() throws IOException {
    // A new batch is fetched only after the header or the previous batch is fully consumed.
    while (_buffer == null || _pos >= _buffer.length) {
      String nextData = getNextData();
      if (nextData == null) {
        return -1;
      }
      _buffer = nextData.getBytes(_encoding);
      _pos = 0;
    }

    // The mask keeps results in 0..255. For example, byte 0xE2 (-30) returns 226, so no data byte
    // can look like -1, which means end of stream.
    return _buffer[_pos++] & 0xFF;
  }

  /**
   * @return String representation of next batch of data, or <code>null</code>
   *         if end of stream reached
   */
  protected abstract String getNextData() throws IOException;

  /**
   * A non-null header plus a newline is returned by read() before the first batch. With a null
   * header, reading starts directly with getNextData().
   */
  protected final void setHeader(String header) throws TmException {
    if (header != null) {
      String headerLine = header + "\n"; //$NON-NLS-1$
      try {
        _buffer = headerLine.getBytes(_encoding);
      } catch (UnsupportedEncodingException e) {
        throw new TmException(Messages.getString("AbstractWrapperStream.0"), e); //$NON-NLS-1$
      }
    }
  }
}
