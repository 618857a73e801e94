/*
 * Turns XLIFF text fragments into dom4j documents by running an XliffElementHandler over them and
 * wrapping the detached root it builds in a new document. One path uses the shared XmlSAXParser
 * with the XXE-preventing feature map. The other takes a caller-supplied SAXParser, such as one
 * from createSAXParser, which has the same features and no namespace awareness.
 */
package org.brarimex.foundation3.xliff;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.brarimex.foundation3.xliff.handler.XliffElementHandler;
import org.brarimex.foundation3.xml.XmlSAXParser;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.xml.sax.InputSource;

/**
 * Parses XLIFF fragments as the model reads files: not namespace-aware, no DOCTYPEs.
 */
public final class XliffStringParser {

    /**
     * A parser for parseString(String, SAXParser), for use from one thread.
     */
    public static SAXParser createSAXParser() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness, prefixed names such as gs4tr:grade reach the handler as
            // plain qualified names.
            factory.setNamespaceAware(false);
            for (java.util.Map.Entry<String, Boolean> feature : XliffConstants.XXE_PREVENTING_FEATURES_MAP.entrySet()) {
                // An unsupported feature throws here, and the catch below rethrows it unchecked.
                factory.setFeature(feature.getKey(), feature.getValue());
            }
            return factory.newSAXParser();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Document parseString(String xml) {
        XliffElementHandler handler = new XliffElementHandler();
        XmlSAXParser.getInstance().parse(new InputSource(new StringReader(xml)), handler,
                XliffConstants.XXE_PREVENTING_FEATURES_MAP);
        return DocumentHelper.createDocument(handler.getParsedElement());
    }

    public static Document parseString(String xml, SAXParser parser) {
        XliffElementHandler handler = new XliffElementHandler();
        try {
            // Checked parse failures are wrapped, so callers only see RuntimeException.
            parser.parse(new InputSource(new StringReader(xml)), handler);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return DocumentHelper.createDocument(handler.getParsedElement());
    }
}
