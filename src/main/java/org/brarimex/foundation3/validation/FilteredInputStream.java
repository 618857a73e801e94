/*
 * Decodes a byte stream, rewrites its leading header with regex filters, and re-encodes the result
 * in the same charset. The work is deferred to the first read: filtered() builds the rewritten
 * stream once and caches it in _filtered, and every read afterwards delegates to it.
 */
package org.brarimex.foundation3.validation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.io.input.SequenceReader;

/** Passes a text stream through after replacing the filter patterns in its header (up to endOfHeader). */
public class FilteredInputStream extends InputStream {

	private final Reader _source;

	private final Charset _charset;

	private final Map<Pattern, String> _filters;

	private final Pattern _endOfHeader;

	private InputStream _filtered;

	/**
	 * A null encoding means UTF-8.
	 */
	public FilteredInputStream(InputStream input, String encoding, Map<Pattern, String> filters, Pattern endOfHeader) {
		_charset = Charset.forName(encoding == null ? "UTF-8" : encoding);
		_source = new InputStreamReader(input, _charset);
		_filters = filters;
		_endOfHeader = endOfHeader;
	}

	private InputStream filtered() throws IOException {
		if (_filtered == null) {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			int headerEnd = -1;
			int count;
			// Reads 4096-char chunks until endOfHeader matches; the pattern is re-run over the
			// whole buffer each time, so a marker split across two chunks is still found.
			while (headerEnd < 0 && (count = _source.read(buffer)) != -1) {
				text.append(buffer, 0, count);
				Matcher matcher = _endOfHeader.matcher(text);
				if (matcher.find()) {
					headerEnd = matcher.end();
				}
			}
			// No marker before end of input: the whole text counts as header and gets filtered.
			if (headerEnd < 0) {
				headerEnd = text.length();
			}
			String header = text.substring(0, headerEnd);
			for (Map.Entry<Pattern, String> filter : _filters.entrySet()) {
				// Replacements are quoted, so "$" or "\" in a filter value is inserted literally;
				// filters run in map iteration order, each on the previous result.
				header = filter.getKey().matcher(header).replaceAll(Matcher.quoteReplacement(filter.getValue()));
			}
			// The unread rest of _source follows the buffered text, so input past the header is
			// streamed rather than loaded.
			Reader all = new SequenceReader(new StringReader(header), new StringReader(text.substring(headerEnd)), _source);
			_filtered = ReaderInputStream.builder().setReader(all).setCharset(_charset).get();
		}
		return _filtered;
	}

	@Override
	public int read() throws IOException {
		return filtered().read();
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		return filtered().read(bytes, offset, length);
	}

	@Override
	public void close() throws IOException {
		_source.close();
	}
}
