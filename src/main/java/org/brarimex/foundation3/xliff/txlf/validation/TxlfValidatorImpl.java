/*
 * Checks the structure of TXLF files in one SAX pass each and collects the files that fail. The
 * public validate gives every file a fresh StructureHandler. The handler tracks which elements it
 * has seen. At the first problem it records a message and throws a SAXException, which ends the
 * parse. The private validate turns a parse failure, or the recorded message, into one error
 * string per file. The public method prefixes that string with the file name and adds the file to
 * the result.
 */
package org.brarimex.foundation3.xliff.txlf.validation;

import java.util.List;

import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xml.XmlSAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks root, file attributes, body, and trans-unit ids and sources.
 */
public class TxlfValidatorImpl {

    public TxlfsValidationResult validate(List<TxlfValidationData> txlfs) {
        TxlfsValidationResult result = new TxlfsValidationResult();
        for (TxlfValidationData txlf : txlfs) {
            String error = validate(txlf);
            // A null error means the file passed, and its existing validation error is left
            // unchanged. For example, a file named a.txlf with no body gets 'a.txlf: no body
            // element'.
            if (error != null) {
                txlf.setValidationError(txlf.getFileName() + ": " + error);
                result.getInvalidTxlfs().add(txlf);
            }
        }
        return result;
    }

    private String validate(TxlfValidationData txlf) {
        StructureHandler handler = new StructureHandler();
        try {
            XmlSAXParser.getInstance().parse(txlf.getFile(), handler, XliffConstants.XXE_PREVENTING_FEATURES_MAP);
        } catch (RuntimeException e) {
            // The cause's message is preferred, so an exception that wraps the handler's
            // SAXException reports the handler's text; without a cause, its own message is used.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return cause.getMessage();
        }
        // Returns whatever the handler recorded, which is null when no check failed.
        return handler.getError();
    }

    private static class StructureHandler extends DefaultHandler {

        private boolean _root;

        private boolean _file;

        private boolean _body;

        private String _segmentWithoutSource;

        private String _error;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The first startElement is the root, whatever its name.
            if (!_root) {
                _root = true;
                fail(!XliffTag.ROOT.tag().equals(qName), "the root element is " + qName);
            } else if (XliffTag.FILE.tag().equals(qName)) {
                _file = true;
                // The attributes are checked in this order, and only the first missing one is
                // reported, because fail throws.
                for (XliffAttribute required : new XliffAttribute[] { XliffAttribute.SOURCE_LOCALE,
                        XliffAttribute.DATATYPE, XliffAttribute.ORIGINAL_FILE }) {
                    fail(attributes.getValue(required.attribute()) == null,
                            "the file element has no " + required.attribute() + " attribute");
                }
            } else if (XliffTag.BODY.tag().equals(qName)) {
                _body = true;
            } else if (XliffTag.SEGMENT.tag().equals(qName)) {
                String id = attributes.getValue(XliffAttribute.ID_ATTRIBUTE.attribute());
                fail(id == null, "a trans-unit has no id");
                // The id is kept until a source element starts; any source start clears it,
                // wherever that source sits.
                _segmentWithoutSource = id;
            } else if (XliffTag.SOURCE.tag().equals(qName)) {
                _segmentWithoutSource = null;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (XliffTag.SEGMENT.tag().equals(qName)) {
                // A trans-unit that set its id and saw no source before its end fails here, and
                // the message names that id.
                fail(_segmentWithoutSource != null, "trans-unit " + _segmentWithoutSource + " has no source");
            }
        }

        @Override
        public void endDocument() throws SAXException {
            // The file check comes first, so a document that lacks both elements reports only the
            // missing file element.
            fail(!_file, "no file element");
            fail(!_body, "no body element");
        }

        private void fail(boolean condition, String error) throws SAXException {
            if (condition) {
                _error = error;
                throw new SAXException(error);
            }
        }

        String getError() {
            return _error;
        }
    }
}
