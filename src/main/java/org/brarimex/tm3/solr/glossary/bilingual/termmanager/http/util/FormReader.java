/*
 * Parses an application/x-www-form-urlencoded character stream one name/value pair at a time. Each
 * nextParameter call clears both buffers and reads up to the next '&' or the end of input. getName
 * and getValue then return that pair, and only the value is URL-decoded, in the chosen encoding.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.io.model.Encoding;

public class FormReader {

    private String _encoding;

    private StringBuilder _parameterName;
    private StringBuilder _parameterValue;
    private Reader _reader;
    private boolean _readerOpen;

    public FormReader(Reader reader, String encoding) {
        // A null or blank encoding falls back to UTF-8 for decoding values.
        _encoding = StringUtils.isBlank(encoding) ? Encoding.UTF_8.getEncoding() : encoding;
        _reader = reader;
        _readerOpen = true;

        _parameterName = new StringBuilder();
        _parameterValue = new StringBuilder();
    }

    public String getName() {
        return _parameterName.toString();
    }

    public String getValue() throws UnsupportedEncodingException {
        return URLDecoder.decode(_parameterValue.toString(), _encoding);
    }

    /**
     * Returns true when a pair with a non-empty name was read. Empty segments such as the gap in
     * "a=1&&b" are skipped. A name with no '=' gets an empty value, and an '=' inside a value is
     * kept as a value character. An '=' with no name before it throws IOException. Example:
     * "a=1&&b" gives (a,1), then (b,""), then false.
     */
    public boolean nextParameter() throws IOException {
        boolean readingName = true;
        int ch = 0;

        _parameterName.setLength(0);
        _parameterValue.setLength(0);

        while (_readerOpen) {
            if ((ch = _reader.read()) == -1) {
                // Closing at end of input and clearing the flag stops later calls from reading the
                // closed reader. Those calls skip the loop and return false, because the name was
                // just cleared.
                _reader.close();
                _readerOpen = false;
                return _parameterName.length() > 0;
            }

            if (readingName) {
                if (ch == '=') {
                    if (_parameterName.length() > 0) {
                        readingName = false;
                    } else {
                        throw new IOException(Messages.getString("FormReader.0"));
                    }
                } else if (ch == '&') {
                    if (_parameterName.length() > 0) {
                        return true;
                    }
                    continue;
                } else {
                    _parameterName.append((char)ch);
                }
            } else {
                if (ch == '&') {
                    return true;
                }
                _parameterValue.append((char)ch);
            }
        }
        return _parameterName.length() > 0;
    }
}
