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
 * Parses XLIFF fragments held in strings into dom4j documents, the way the model reads files:
 * without namespace awareness, so gs4tr: prefixes need no declaration, and without DOCTYPEs.
 */
public final class XliffStringParser {

    private XliffStringParser() {
    }

    /**
     * A parser for {@link #parseString(String, SAXParser)}, for callers that parse many strings
     * from one thread.
     */
    public static SAXParser createSAXParser() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            for (java.util.Map.Entry<String, Boolean> feature : XliffConstants.XXE_PREVENTING_FEATURES_MAP.entrySet()) {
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
            parser.parse(new InputSource(new StringReader(xml)), handler);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return DocumentHelper.createDocument(handler.getParsedElement());
    }
}
