/*
 * Writes blacklist terms as tab-separated lines, with the text first and each suggestion after it,
 * each line ending with EOL.WIN. The constructor writes a byte order mark straight to the stream
 * for the five UTF encodings it knows, then wraps the stream in a writer for that charset.
 * writeTerm then appends one line per term, and close closes the writer. Every IOException is
 * rethrown as a RuntimeException.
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

    /*
     * Build a single line for the blacklist file.
     */
    public static String buildWfLine(BlacklistTerm entry) {
        // A null term produces an empty string, so writeTerm writes nothing for it.
        if (entry == null) {
            return "";
        }
        String[] suggestions = entry.getSuggestions();
        // A null or empty suggestion array gives a line with the text alone.
        if (ArrayUtils.isEmpty(suggestions)) {
            return normalize(entry.getText()) + EOL.WIN.getEol();
        }

        StringBuilder builder = new StringBuilder();

        builder.append(normalize(entry.getText()));
        // For the text "foo  bar" with suggestions {"baz"}, each whitespace match becomes a single
        // space, giving "foo bar", then a tab, then "baz", then the line ending.
        for (int i = 0; i < suggestions.length; i++) {
            builder.append("\t");
            builder.append(normalize(suggestions[i]));
        }
        builder.append(EOL.WIN.getEol());
        return builder.toString();
    }

    /*
     * Normalize the white spaces using the blank space char.
     */
    public static String normalize(String text) {

        // Each match of CharConstants.RE_WHITESPACE becomes one space, and trim then removes
        // leading and trailing blanks.
        String parsed = CharConstants.RE_WHITESPACE.matcher(text).replaceAll(" ");

        return parsed.trim();
    }

    private OutputStreamWriter _writer;

    /*
     * Constructor.
     */
    public WfExportWriter(OutputStream stream, String encoding) {

        if (stream == null) {
            throw new RuntimeException("Invalid output stream.");
        }
        if (StringUtils.isBlank(encoding)) {
            throw new RuntimeException("Invalid encoding.");
        }

        try {// Write the encoding BOM
            // The BOM goes straight to the stream before the writer exists, so it comes first. The
            // match is an exact string comparison with the Encoding names, and any other encoding
            // gets no BOM.
            if (encoding.equals(Encoding.UTF_8.getEncoding())) {
                stream.write(BOM.UTF_8.getBytes());
            } else if (encoding.equals(Encoding.UTF_16LE.getEncoding())) {
                stream.write(BOM.UTF_16LE.getBytes());
            } else if (encoding.equals(Encoding.UTF_16BE.getEncoding())) {
                stream.write(BOM.UTF_16BE.getBytes());
            } else if (encoding.equals(Encoding.UTF_32BE.getEncoding())) {
                stream.write(BOM.UTF_32BE.getBytes());
            } else if (encoding.equals(Encoding.UTF_32LE.getEncoding())) {
                stream.write(BOM.UTF_32LE.getBytes());
            }
        } catch (IOException ex) { // fail to write the BOM, throw runtime exception
            throw new RuntimeException(ex);
        }
        // initialize the writer
        this._writer = new OutputStreamWriter(stream, Charset.forName(encoding));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.tm3.api.blacklist.IBlacklistWriter#close()
     */
    @Override
    public void close() {

        try {
            // Closing the writer also flushes its buffer; lines written before this may not have
            // reached the stream yet.
            this._writer.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.brarimex.tm3.api.blacklist.IBlacklistWriter#writeTerm(org.brarimex.tm3.api.
     * blacklist.BlacklistTerm)
     */
    @Override
    public void writeTerm(BlacklistTerm entry) {

        try {
            // Any IOException is rethrown unchecked, keeping the original as its cause.
            this._writer.write(buildWfLine(entry));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
