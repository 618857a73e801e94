/*
 * Writes translation memory segments as an XMX document to a character stream, with locales taken
 * from a TM connector or given directly. The class supplies the conversion of each XliffTmSegment
 * into an XMX unit, the opening markup that ends with an open body element, and the closing markup
 * that ends body and the xmx root.
 */
package org.brarimex.tm3.tmimportexport;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.xliff.utils.XliffTuToXmxTu;
import org.brarimex.tm3.xmx.common.XmxHeader;

public class XmxStreamExporterWriter extends AbstractStreamExporterWriter {

    /**
     * One converter per writer, reused for every segment.
     */
    private XliffTuToXmxTu _converter = new XliffTuToXmxTu();

    public XmxStreamExporterWriter(final ITmConnector tm, final Writer w) {
        super(tm, w);
    }

    public XmxStreamExporterWriter(final Locale srcLocale, final Locale tgtLocale, final Writer w) {
        super(srcLocale, tgtLocale, w);
    }

    @Override
    protected Tu convert(final XliffTmSegment xliffTu) {
        return _converter.xliffToXmx(xliffTu);
    }

    /**
     * Stamps the current time as the creation date on each call; the source language is the TM
     * source locale in normalized TMX form, and the admin language is fixed.
     */
    protected XmxHeader createHeader() {
        final XmxHeader header = new XmxHeader();
        header.setXmxVersion("1.0");
        header.setAdminLang("EN-US");
        header.setCreationDate(new Date());
        header.setCreationTool("TDC Analysis Package");
        header.setCreationToolVersion(Constants.AP_CREATIONTOOL_VERSION);
        header.setSegmentationType("sentence");
        header.setOriginalFormat("unknown");
        header.setDatatype("unknown");
        header.setSourceLang(_tmSrcLocale.normalizeTmxLocale());
        return header;
    }

    @Override
    protected void writeEnd() throws IOException {
        _writer.write("</body>");
        _writer.write(EOL);
        _writer.write("</xmx>");
        _writer.write(EOL);
    }

    @Override
    protected void writeHeader() throws IOException {
        final XmxHeader header = createHeader();

        _writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        _writer.write(EOL);
        _writer.write(header.getXmxDeclaration());
        _writer.write(EOL);
        _writer.write(header.getXmxXml());
        _writer.write(EOL);
        _writer.write(header.getHeaderXml());
        // No line break is written between the header XML and body, and body stays open until
        // writeEnd closes it together with the root element.
        _writer.write("<body>");
        _writer.write(EOL);
    }
}
