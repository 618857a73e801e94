/*
 * Formats blacklist terms as tab-separated lines and streams them to an output in a chosen
 * encoding. The constructor writes a byte order mark for the Unicode encodings it recognizes and
 * then wraps the stream in a writer. Each writeTerm call appends one line built by buildWfLine,
 * which runs the term and each suggestion through normalize. close closes the writer and, with it,
 * the wrapped stream.
 */
package org.brarimex.tm3.solr.blacklist.wf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.io.model.BOM;
import org.brarimex.foundation3.io.model.EOL;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistWriter;
import org.brarimex.tm3.solr.util.CharConstants;

public class WfExportWriter implements IBlacklistWriter {

	/**
	 * Constructs a valid line for Wordfast blacklist.
	 * 
	 * @param blacklist
	 *            the forbidden term.
	 * @return the Wordfast line string.
	 */
	public static String buildWfLine(BlacklistTerm blacklist) {
		// A null term yields the empty string, so writeTerm writes nothing for it.
		if (blacklist == null) {
			return "";
		}

		String[] suggestions = blacklist.getSuggestions();
		// With no suggestions (null or an empty array) the line is just the normalized term plus
		// the EOL.WIN terminator.
		if (ArrayUtils.isEmpty(suggestions)) {
			return normalize(blacklist.getText()) + EOL.WIN.getEol();
		}

		StringBuilder line = new StringBuilder();
		line.append(normalize(blacklist.getText()));

		// Example: text " foo " with suggestions {"bar","baz"} gives "foo", TAB, "bar", TAB,
		// "baz", then the terminator.
		for (int i = 0; i < suggestions.length; i++) {
			line.append("\t");
			line.append(normalize(suggestions[i]));
		}

		line.append(EOL.WIN.getEol());

		return line.toString();
	}

	/**
	 * Normalizes a given text to support Wordfast import format.
	 * 
	 * @param text
	 *            the text to be normalized.
	 * @return the normalized text.
	 */
	public static String normalize(String text) {
		// Each match of RE_WHITESPACE becomes one space and the ends are trimmed; text must not be
		// null, since Pattern.matcher rejects null.
		String result = CharConstants.RE_WHITESPACE.matcher(text).replaceAll(" ");
		return result.trim();
	}

	private OutputStreamWriter _writer;

	public WfExportWriter(OutputStream output, String encoding) {

		if (output == null) {
			throw new RuntimeException("Invalid output stream.");
		}
		if (StringUtils.isBlank(encoding)) {
			throw new RuntimeException("Invalid encoding.");
		}

		// The mark goes straight to the raw stream before the writer wraps it, so it comes before
		// all text. Names are compared with case-sensitive equals, and any other encoding gets no
		// mark.
		try {
			if (encoding.equals(Encoding.UTF_8.getEncoding())) {
				output.write(BOM.UTF_8.getBytes());
			} else if (encoding.equals(Encoding.UTF_16LE.getEncoding())) {
				output.write(BOM.UTF_16LE.getBytes());
			} else if (encoding.equals(Encoding.UTF_16BE.getEncoding())) {
				output.write(BOM.UTF_16BE.getBytes());
			} else if (encoding.equals(Encoding.UTF_32BE.getEncoding())) {
				output.write(BOM.UTF_32BE.getBytes());
			} else if (encoding.equals(Encoding.UTF_32LE.getEncoding())) {
				output.write(BOM.UTF_32LE.getBytes());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		_writer = new OutputStreamWriter(output, Charset.forName(encoding));
	}

	@Override
	public void close() {
		try {
			_writer.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeTerm(BlacklistTerm blacklist) {
		try {
			_writer.write(buildWfLine(blacklist));
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
