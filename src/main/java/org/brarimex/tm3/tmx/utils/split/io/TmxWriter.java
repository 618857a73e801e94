package org.brarimex.tm3.tmx.utils.split.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.brarimex.tm3.tmimportexport.Constants;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;

/**
 * Writes a UTF-8 TMX file: writeHeader opens it and writes everything up to body, each
 * writeSegment one tu, close the closing tags.
 */
public class TmxWriter
{
    private final TmxHeader m_header;
    private final String m_fileName;
    private PrintWriter m_writer;

    /** A TMX 1.4 file with a new header of the given source locale. */
    public TmxWriter(String p_sourceLocale, String p_fileName)
    {
        m_header = new TmxHeader();
        m_header.setTmxVersion("1.4");
        m_header.setCreationTool("TDC TmxWriter");
        m_header.setCreationToolVersion(Constants.AP_CREATIONTOOL_VERSION);
        m_header.setSegmentationType("sentence");
        m_header.setOriginalFormat("unknown");
        m_header.setAdminLang("EN-US");
        m_header.setSourceLang(p_sourceLocale);
        m_header.setDatatype("unknown");
        m_fileName = p_fileName;
    }

    /** A file with the header (and TMX version) of another file. */
    public TmxWriter(TmxHeader p_header, String p_fileName)
    {
        m_header = p_header;
        m_fileName = p_fileName;
    }

    public void writeHeader() throws IOException
    {
        m_writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_fileName),
                StandardCharsets.UTF_8)));
        m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        m_writer.println(m_header.getTmxDeclaration());
        m_writer.println(m_header.getTmxXml());
        m_writer.println(m_header.getHeaderXml());
        m_writer.println("<body>");
        if (m_writer.checkError())
            throw new IOException("Cannot write " + m_fileName);
    }

    public void writeSegment(Tu p_tu)
    {
        m_writer.println(p_tu.getXml(m_header.usesXmlLang()));
    }

    /** Writes the closing tags when the header was written, and closes the file. */
    public void close()
    {
        if (m_writer != null)
        {
            m_writer.println("</body>");
            m_writer.println("</tmx>");
            m_writer.close();
            boolean failed = m_writer.checkError();
            m_writer = null;
            if (failed)
                throw new UncheckedIOException(new IOException("Cannot write " + m_fileName));
        }
    }
}
