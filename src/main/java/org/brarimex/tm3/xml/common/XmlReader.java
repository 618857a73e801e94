package org.brarimex.tm3.xml.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;

import org.brarimex.tm3.tmx.utils.XmlEncodingDetector;

/**
 * A reader of an XML document in the encoding its bytes declare (see XmlEncodingDetector).
 */
public class XmlReader extends Reader
{
    private final InputStream m_stream;
    private final String m_encoding;
    private Reader m_reader;

    private XmlReader(InputStream p_stream, String p_encoding)
    {
        m_stream = p_stream;
        m_encoding = p_encoding;
    }

    /** Finds the encoding of the stream; the stream is then read again from its start. */
    public static Reader createReader(InputStream p_stream) throws IOException
    {
        InputStream stream = p_stream.markSupported() ? p_stream : new BufferedInputStream(p_stream);
        stream.mark(XmlEncodingDetector.HEAD_SIZE + 1);
        String encoding = XmlEncodingDetector.getEncoding(stream);
        stream.reset();
        return new XmlReader(stream, encoding);
    }

    public String getEncoding()
    {
        return m_encoding;
    }

    /** The document's bytes from the start (byte-order mark included), for a caller that decodes them itself. */
    public InputStream getInputStream()
    {
        return m_stream;
    }

    @Override
    public int read(char[] p_buffer, int p_offset, int p_length) throws IOException
    {
        if (m_reader == null)
        {
            PushbackReader reader = new PushbackReader(new InputStreamReader(m_stream, m_encoding));
            int first = reader.read();
            if (first != -1 && first != '\uFEFF')
                reader.unread(first);
            m_reader = reader;
        }
        return m_reader.read(p_buffer, p_offset, p_length);
    }

    @Override
    public void close() throws IOException
    {
        m_stream.close();
    }
}
