/*
 * Exports TM segments as a TMX file. The constructor opens the named file as buffered UTF-8, and
 * the base class calls writeHeader once before the first segment, convert for each segment, and
 * writeEnd and then closeWriter on close. Unlike the base class, this writer owns its stream, so
 * closing it ends the file.
 */
package org.brarimex.tm3.tmimportexport;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.xliff.utils.XliffTuToTmxTu;

/**
 * Writes the segments of a TM into a UTF-8 TMX 1.4 file (the TMX twin of XmxExporterWriter).
 */
public class TmxExporterWriter extends AbstractStreamExporterWriter
{
    private final XliffTuToTmxTu _converter = new XliffTuToTmxTu();

    public TmxExporterWriter(ITmConnector tm, String filename)
    {
        // createFileWriter is static because the Writer must exist before the base constructor
        // runs.
        super(tm, createFileWriter(filename));
    }

    private static Writer createFileWriter(String filename)
    {
        try
        {
            return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            // The constructor declares no checked exception, so a path that cannot be opened
            // surfaces unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected Tu convert(XliffTmSegment xliffTu)
    {
        return _converter.xliffToTmx(xliffTu);
    }

    @Override
    protected void writeHeader() throws IOException
    {
        TmxHeader header = new TmxHeader();
        header.setTmxVersion("1.4");
        header.setAdminLang("EN-US");
        header.setCreationDate(new Date());
        header.setCreationTool("TDC Analysis Package");
        header.setCreationToolVersion(Constants.AP_CREATIONTOOL_VERSION);
        header.setSegmentationType("sentence");
        header.setOriginalFormat("unknown");
        header.setDatatype("unknown");
        // The header carries only the source language, normalized to TMX form.
        header.setSourceLang(_tmSrcLocale.normalizeTmxLocale());
        // The XML declaration, DOCTYPE, tmx start tag, header and body start tag must come in this
        // order, and writeEnd closes body and tmx.
        _writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + EOL);
        _writer.write(header.getTmxDeclaration() + EOL);
        _writer.write(header.getTmxXml() + EOL);
        _writer.write(header.getHeaderXml() + EOL);
        _writer.write("<body>" + EOL);
    }

    @Override
    protected void writeEnd() throws IOException
    {
        _writer.write("</body>" + EOL);
        _writer.write("</tmx>" + EOL);
    }

    @Override
    protected void closeWriter(Writer w)
    {
        super.closeWriter(w);
        // The super call flushes first, and closing afterwards releases the file this writer
        // opened.
        IOUtils.closeQuietly(w);
    }
}
