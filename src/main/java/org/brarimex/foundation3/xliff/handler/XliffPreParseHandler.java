/*
 * Captures two things from a streaming parse: the attributes of file elements, in a map keyed by
 * qualified name, and the first header subtree. The header is built by forwarding its events to an
 * inner XliffElementHandler. _headerDepth counts open elements inside that header, and every event
 * is forwarded while it is above zero. When it returns to zero, the built element is stored.
 */
package org.brarimex.foundation3.xliff.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.foundation3.xliff.XliffTag;
import org.dom4j.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the file element's attributes and the header; the body is only streamed through.
 */
public class XliffPreParseHandler extends DefaultHandler {

    private final Map<String, String> _attributes = new LinkedHashMap<>();

    private final XliffElementHandler _headerHandler = new XliffElementHandler();

    private int _headerDepth;

    private Element _header;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // && binds tighter than ||, so this means: already inside the header, or a header start
        // tag while none has been captured yet. A second header is ignored.
        if (_headerDepth > 0 || XliffTag.HEADER.tag().equals(qName) && _header == null) {
            _headerDepth++;
            _headerHandler.startElement(uri, localName, qName, attributes);
        } else if (XliffTag.FILE.tag().equals(qName)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                // With several file elements, a later attribute overwrites an earlier one of the
                // same name, and the map keeps its first insertion position.
                _attributes.put(attributes.getQName(i), attributes.getValue(i));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (_headerDepth > 0) {
            _headerHandler.endElement(uri, localName, qName);
            if (--_headerDepth == 0) {
                _header = _headerHandler.getParsedElement();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_headerDepth > 0) {
            _headerHandler.characters(ch, start, length);
        }
    }

    @Override
    public void processingInstruction(String target, String data) {
        if (_headerDepth > 0) {
            _headerHandler.processingInstruction(target, data);
        }
    }

    public Map<String, String> getAttributes() {
        return _attributes;
    }

    /**
     * The header element, or null when the document has none.
     */
    public Element getHeader() {
        return _header;
    }
}
