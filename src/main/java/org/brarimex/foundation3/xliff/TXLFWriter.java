/*
 * Serializes dom4j nodes as UTF-8 markup without an XML declaration, and keeps tabs, carriage
 * returns and line feeds in attribute values as character references so they survive
 * attribute-value normalization when the file is read back.
 */
package org.brarimex.foundation3.xliff;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes TXLF markup: no declaration, tab/CR/LF in attributes as character references.
 */
public class TXLFWriter extends XMLWriter {

    public TXLFWriter(Writer writer) {
        super(writer, createFormat());
    }

    private static OutputFormat createFormat() {
        OutputFormat format = new OutputFormat();
        format.setSuppressDeclaration(true);
        format.setEncoding(XliffConstants.UTF_8_CHARSET);
        return format;
    }

    @Override
    protected String escapeAttributeEntities(String text) {
        String escaped = super.escapeAttributeEntities(text);
        // Most values hold none of the three characters, so the escaped text is returned as is.
        if (escaped.indexOf('\n') < 0 && escaped.indexOf('\r') < 0 && escaped.indexOf('\t') < 0) {
            return escaped;
        }
        return escaped.replace("\n", XliffConstants.LINE_FEED_ENTITY)
                .replace("\r", XliffConstants.CARRIAGE_RETURN_ENTITY)
                .replace("\t", XliffConstants.TAB_ENTITY);
    }

    @Override
    protected void writeAttributes(Element element) throws IOException {
        // Writes each attribute as name="value" in document order, escaping the value through
        // escapeAttributeEntities.
        for (int i = 0, size = element.attributeCount(); i < size; i++) {
            Attribute attribute = element.attribute(i);
            writer.write(' ');
            writer.write(attribute.getQualifiedName());
            writer.write("=\"");
            writeEscapeAttributeEntities(attribute.getValue());
            writer.write('"');
        }
    }
}
