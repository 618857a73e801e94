/*
 * Writes segments into a TMX document. The constructor creates or truncates the file, builds a
 * header with the source locale and the current date, and prints the XML prologue, the header
 * parts and an opening body element. Each writeTu converts one segment and prints its XML, and
 * close appends the closing body and tmx tags. Calls must go constructor, any number of writeTu,
 * then close once, or the document is left unterminated.
 */
package org.brarimex.tm3.leverager.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmimportexport.Constants;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.xliff.utils.XliffTuToTmxTu;

public class ProjectTmWriterTmx implements ProjectTmWriter {

    private PrintWriter writer;

    private XliffTuToTmxTu converter = new XliffTuToTmxTu();

    public ProjectTmWriterTmx(String filename, Locale source, Locale target) {
        try {
            FileUtils.touch(new File(filename));
            // No append flag is passed, so an existing file is overwritten rather than extended.
            writer = new PrintWriter(new BufferedWriter(
                    new FileWriterWithEncoding(filename, "UTF8")));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        TmxHeader header = new TmxHeader();
        header.setTmxVersion("1.4");
        header.setAdminLang("EN-US");
        header.setCreationDate(new Date());
        header.setCreationTool("TDC Analysis Package");
        header.setCreationToolVersion(Constants.AP_CREATIONTOOL_VERSION);
        header.setSegmentationType("sentence");
        header.setOriginalFormat("unknown");
        header.setDatatype("unknown");
        header.setSourceLang(source.normalizeTmxLocale());

        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        writer.println(header.getTmxDeclaration());
        writer.println(header.getTmxXml());
        writer.println(header.getHeaderXml());
        writer.println("<body>");
    }

    @Override
    public void close() {
        writer.println("</body>");
        writer.println("</tmx>");
        writer.flush();
        // After this, PrintWriter ignores further writes and records the error instead of
        // throwing.
        IOUtils.closeQuietly(writer);
    }

    @Override
    public void writeTu(XliffTmSegment tu) {
        writer.println(converter.xliffToTmx(tu).getXml());
    }
}
