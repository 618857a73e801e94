/*
 * Moves progress lines through a remote output stream. fillResponse wraps the remote stream, lets
 * a callback write to it, and closes it afterwards. The two wrap methods return local
 * OutputStreams that collect bytes up to each newline, decode the line as UTF-8 and hand it on.
 * One passes it to a BatchProcessResult and a listener, the other to
 * ProgressListenerUtils.processLine. Each stream's buffer and fill count are reset after every
 * line.
 */
package org.brarimex.tm3.util;

import com.healthmarketscience.rmiio.RemoteOutputStream;
import com.healthmarketscience.rmiio.RemoteOutputStreamClient;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.util.rest.ErrorCode;

public class RmiUtils {

	public static interface OutputStreamCallback {
		void fillResponse(OutputStream stream);
	}

	private static final Log _logger = LogFactory.getLog(RmiUtils.class);

	public static void fillResponse(final RemoteOutputStream responseStream, final OutputStreamCallback callback)
			throws TmIoException {
		OutputStream wrapper;
		try {
			wrapper = RemoteOutputStreamClient.wrap(responseStream);
		} catch (IOException e) {
			throw new TmIoException(Messages.getString("RmiUtils.0"), //$NON-NLS-1$
					e);
		}
		// The wrapper is closed even when the callback throws, and a failing close is only logged,
		// so it cannot replace the callback's exception.
		try {
			callback.fillResponse(wrapper);
		} finally {
			try {
				wrapper.close();
			} catch (IOException e) {
				if (_logger.isWarnEnabled()) {
					_logger.warn(Messages.getString("RmiUtils.1") + e); //$NON-NLS-1$
				}
			}
		}
	}

	public static OutputStream wrap(final BatchProcessResult result, final ProcessStatusListener listener,
			final String listenerMessage) {
		return new OutputStream() {

			byte[] _buffer = new byte[1024];

			int _counter = 0;

			String _encoding = Encoding.UTF_8.getEncoding();

			@Override
			public void write(final int b) throws IOException {
				// Byte 10 is the newline that ends each CSV line; the bytes collected before it
				// form one line.
				if (b == 10) {
					final String[] fields = new CsvLineParser(new String(_buffer, 0, _counter, _encoding)).parseLine();
					final int entryCount = Integer.parseInt(fields[0]);
					final int totalEntryCount = Integer.parseInt(fields[1]);
					final int iProcessed = Integer.parseInt(fields[2]);
					// Counts of zero or less leave the values already in result unchanged.
					if (iProcessed > 0) {
						result.setProcessedItems(iProcessed);
					}
					final int iCommitted = Integer.parseInt(fields[3]);
					if (iCommitted > 0) {
						result.setCommittedItems(iCommitted);
					}
					// Only the fatal error code and text in fields 6 and 7 set the result error.
					if (StringUtils.isNotBlank(fields[6])) {
						result.setError(ErrorCode.buildException(fields[6], fields[7], null));
					}
					try {
						ProgressListenerUtils.notifyListener(listener, entryCount, totalEntryCount, listenerMessage);
					} catch (IOException e) {
						throw new UserAbortException();
					}
					this._counter = 0;
				} else {
					// The buffer grows by 1024 bytes when full, so the 1025th byte of a line
					// enlarges it to 2048 after the first 1024 are copied.
					if (this._counter >= this._buffer.length) {
						final byte[] _tempBuffer = new byte[this._buffer.length + 1024];
						System.arraycopy(this._buffer, 0, _tempBuffer, 0, this._buffer.length);
						this._buffer = _tempBuffer;
					}
					this._buffer[this._counter++] = (byte) b;
				}
			}
		};
	}

	public static OutputStream wrap(final ProcessStatusListener listener, final MutableObject statisticsHolder) {
		return new OutputStream() {

			byte[] _buffer = new byte[1024];

			int _counter = 0;

			String _encoding = Encoding.UTF_8.getEncoding();

			@Override
			public void write(final int b) throws IOException {
				if (b == 10) {
					// Decoding is done once per whole line, so multi-byte UTF-8 characters spread
					// over several write calls are rebuilt intact.
					ProgressListenerUtils.processLine(new String(_buffer, 0, _counter, _encoding), listener,
							statisticsHolder);
					this._counter = 0;
				} else {
					if (this._counter >= this._buffer.length) {
						final byte[] _tempBuffer = new byte[this._buffer.length + 1024];
						System.arraycopy(this._buffer, 0, _tempBuffer, 0, this._buffer.length);
						this._buffer = _tempBuffer;
					}
					this._buffer[this._counter++] = (byte) b;
				}
			}
		};
	}
}
