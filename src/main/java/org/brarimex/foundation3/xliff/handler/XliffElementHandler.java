/*
 * Keeps a cursor on the element being built. startElement creates an element named by qName,
 * copies attributes by qualified name, and attaches it under the cursor, or makes it the root when
 * there is no cursor. endElement moves the cursor to the parent. Text and processing instructions
 * go to the cursor element. startDocument resets both fields, so one handler can be reused.
 */
package org.brarimex.foundation3.xliff.handler;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a detached element from SAX events; prefixed names are kept as plain names.
 */
public class XliffElementHandler extends DefaultHandler {

    private Element _parsedElement;

    private Element _current;

    @Override
    public void startDocument() {
        _parsedElement = null;
        _current = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        Element element = DocumentHelper.createElement(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            element.addAttribute(attributes.getQName(i), attributes.getValue(i));
        }
        if (_current == null) {
            _parsedElement = element;
        } else {
            _current.add(element);
        }
        _current = element;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // For the root, getParent() is null, so after the last end tag the cursor is null and any
        // later text or instructions are dropped by the checks below.
        _current = _current.getParent();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_current != null) {
            _current.addText(new String(ch, start, length));
        }
    }

    @Override
    public void processingInstruction(String target, String data) {
        if (_current != null) {
            _current.addProcessingInstruction(target, data);
        }
    }

    /**
     * The root element of the last parse, without a document, or null before any parse.
     */
    public Element getParsedElement() {
        return _parsedElement;
    }
}
