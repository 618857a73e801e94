package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.io.model.Encoding;

/**
 * The <code>LegacyTmgrFormReader</code> class reads URL-encoded name/value
 * pairs of an HTML form from a reader.
 */
public class LegacyTmgrFormReader {

	/**
	 * The encoding used to decode parameter values.
	 */
	private String _encoding;

	/**
	 * The buffer for the name of the name/value pair.
	 */
	private StringBuilder _parameterName;

	/**
	 * The buffer for the value of the name/value pair.
	 */
	private StringBuilder _parameterValue;

	/**
	 * The reader supplying the form characters.
	 */
	private Reader _reader;

	/**
	 * Indicates if our reader is still open.
	 */
	private boolean _readerOpen;

	/**
	 * Constructor.
	 * 
	 * @param reader
	 *            the reader
	 * @param encoding
	 *            the encoding of the values, UTF-8 if blank
	 */
	public LegacyTmgrFormReader(final Reader reader, final String encoding) {
		// A blank encoding falls back to UTF-8.
		_encoding = StringUtils.isBlank(encoding) ? Encoding.UTF_8
				.getEncoding() : encoding;
		_reader = reader;
		_readerOpen = true;
		_parameterName = new StringBuilder();
		_parameterValue = new StringBuilder();
	}

	/**
	 * Returns the name of the extracted name/value pair.
	 * 
	 * @return the parameter name
	 */
	public String getName() {
		return _parameterName.toString();
	}

	/**
	 * Returns the decoded value of the extracted name/value pair.
	 * 
	 * @return the parameter value
	 * @throws UnsupportedEncodingException
	 */
	public String getValue() throws UnsupportedEncodingException {
		// Only the value is decoded, and it is decoded again on every call; the name is returned
		// as read. "+" becomes a space, and an unknown encoding throws
		// UnsupportedEncodingException.
		return URLDecoder.decode(_parameterValue.toString(), _encoding);
	}

	/**
	 * Attempts to extract the next name/value pair from the request. After
	 * calling this method, use the getName() and getValue() methods to obtain
	 * the current name/value pair.
	 * 
	 * @return true if a pair was read, false if not
	 * @throws IOException
	 */
	public boolean nextParameter() throws IOException {
		// For example "a=1&b=2" yields a/1, then b/2, then false. Once the stream ends the reader
		// is closed and every later call returns false.
		boolean endOfPair = false;
		boolean nameProcessing = true;
		int c = 0;
		_parameterName.setLength(0);
		_parameterValue.setLength(0);
		while (!endOfPair && _readerOpen) {
			c = _reader.read();
			if (c == -1) {
				endOfPair = true;
				_reader.close();
				_readerOpen = false;
			} else if (nameProcessing) {
				// An "=" with no name before it is rejected. A later "=" inside the value is kept
				// as text.
				if (c == '=') {
					if (_parameterName.length() > 0) {
						nameProcessing = false;
					} else {
						throw (new IOException(Messages
								.getString("FormReader.0")));
					}
				} else if (c == '&') {
					// An "&" with an empty name is skipped, so leading or doubled ampersands
					// produce no empty pair.
					if (_parameterName.length() > 0) {
						endOfPair = true;
					}
				} else {
					_parameterName.append((char) c);
				}
			} else {
				if (c == '&') {
					endOfPair = true;
				} else {
					_parameterValue.append((char) c);
				}
			}
		}
		// A name cut off by the end of the stream still counts as a pair, with an empty value.
		return ((_parameterName.length() > 0));
	}
}
