/*
 * Splits a character stream into records of fields, one readNextRecord call per record, pulling
 * characters through read, which first returns a pushed-back character if one is held. A leading
 * byte order mark is dropped once, the reader is closed when the end is reached, and a quoted
 * field may hold doubled quotes and, in multi-line mode, line breaks.
 */
package org.brarimex.foundation3.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/** Reads records of separated fields, optionally quoted and spanning lines, from a stream it closes at the end. */
public class CsvReader {

	public enum ReturnCode {
		RECORD_END, FILE_END
	}

	private final Reader _reader;

	private final boolean _quoted;

	private final boolean _multiLine;

	private final char _separator;

	/**
	 * -2 means nothing is held, since read can return -1 for end of stream and every char value.
	 */
	private int _pushedBack = -2;

	private boolean _started;

	public CsvReader(InputStream input, String encoding, boolean quoted, boolean multiLine, char separator)
			throws IOException {
		_reader = new BufferedReader(new InputStreamReader(input, encoding));
		_quoted = quoted;
		_multiLine = multiLine;
		_separator = separator;
	}

	/**
	 * Clears fields and fills it with the next record. FILE_END means there was no record left and
	 * fields stays empty.
	 */
	public ReturnCode readNextRecord(List<String> fields) throws IOException {
		fields.clear();
		int c = read();
		if (!_started) {
			_started = true;
			// InputStreamReader keeps U+FEFF as a character, so it is skipped before the first
			// record only.
			if (c == '\uFEFF') {
				c = read();
			}
		}
		if (c == -1) {
			_reader.close();
			return ReturnCode.FILE_END;
		}
		StringBuilder field = new StringBuilder();
		while (true) {
			// A quote opens a field only at its start; a quote later on is taken literally.
			if (_quoted && c == '"' && field.length() == 0) {
				while ((c = read()) != -1) {
					if (c == '"') {
						c = read();
						// A doubled quote is kept as one quote; any other character ends the
						// quoted part and carries on into the unquoted loop below.
						if (c != '"') {
							break;
						}
					} else if (!_multiLine && (c == '\r' || c == '\n')) {
						break;
					}
					field.append((char) c);
				}
			}
			while (c != -1 && c != _separator && c != '\r' && c != '\n') {
				field.append((char) c);
				c = read();
			}
			fields.add(field.toString());
			field.setLength(0);
			if (c == _separator) {
				c = read();
				continue;
			}
			if (c == '\r') {
				int next = read();
				if (next != '\n') {
					// A lone CR also ends the record; the character after it is held for the next
					// call so it is not lost.
					_pushedBack = next;
				}
			}
			return ReturnCode.RECORD_END;
		}
	}

	private int read() throws IOException {
		if (_pushedBack != -2) {
			int c = _pushedBack;
			_pushedBack = -2;
			return c;
		}
		return _reader.read();
	}
}
