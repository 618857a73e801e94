/*
 * Represents a page backed by a dom4j element: notes and paragraphs are written as children of
 * that element. Paragraph lookups go through the page position's identifiers and fetch the
 * paragraph from the owning XliffDocument. Positions are 1-based and checked against the
 * identifier count before a linear walk in collection order. Unknown ids and out-of-range
 * positions are logged at info level and return null rather than throwing.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.xliff.TemporaryDataException;
import org.brarimex.foundation3.xliff.XliffAttribute;

/**
 * This is a xliff page implementation from xml file
 */
public class XliffPageContent extends AbstractXliffPageContent {
    private static final Log _logger = LogFactory.getLog(XliffPageContent.class);

    private String _id;
    private Element _xmlElement;

    public XliffPageContent(Element xmlElement) {
        this(xmlElement, null, null);
    }

    public XliffPageContent(Element xmlElement, PagePosition pagePosition, XliffDocument xliffDocument) {
        super(pagePosition, xliffDocument);
        _xmlElement = xmlElement;
        // A missing id attribute gives the placeholder "N/A", so getId never returns null.
        Attribute idAttr = xmlElement.attribute(XliffAttribute.ID_ATTRIBUTE.attribute());
        _id = idAttr != null ? idAttr.getValue() : "N/A";
    }

    public void addNote(String note) {
        addNote(note, null);
    }

    public void addNote(String note, String from) {
        XliffNoteUtils.addNote(note, from, getXmlElement());
    }

    /**
     * Appends the paragraph's own element as the last child of this page's element.
     */
    public void addParagraph(XliffParagraph paragraph) {
        getXmlElement().add(paragraph.getXmlElement());
    }

    public String getId() {
        return _id;
    }

    /**
     * An id missing from the page position's map returns null. A known id is resolved by the
     * XliffDocument, which may throw TemporaryDataException.
     */
    public XliffParagraph getParagraphById(String paragraphId) throws TemporaryDataException {
        ParagraphIdentifier paragraphIdentifier = getPagePosition().getParagraphIdentifiersMap().get(paragraphId);

        if (paragraphIdentifier == null) {
            if (_logger.isInfoEnabled()) {
                _logger.info(String.format(Messages.getString("XliffPage.0"), paragraphId));
            }

            return null;
        }

        return getXliffDocument().getParagraph(paragraphIdentifier);
    }

    public XliffParagraph getParagraphByPosition(int paragraphPosition) throws TemporaryDataException {
        Collection<ParagraphIdentifier> paragraphIdentifiers = getPagePosition().getParagraphIdentifiers();

        if (!isValidParagraphPosition(paragraphPosition, paragraphIdentifiers)) {
            return null;
        }

        // Counting starts at 1. Example: with three identifiers, position 2 matches on the second
        // pass, while position 4 is rejected before the loop starts.
        int position = 1;

        for (ParagraphIdentifier currentParagraphIdentifier : paragraphIdentifiers) {

            if (position == paragraphPosition) {
                return getXliffDocument().getParagraph(currentParagraphIdentifier);
            }

            position++;
        }

        // Reached only if the walk ends without a match.
        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("XliffPage.4"), paragraphPosition));
        }

        return null;
    }

    /**
     * Same walk as getParagraphByPosition, but returns the identifier's id without asking the
     * document, so no XliffDocument is needed and no checked exception is thrown.
     */
    public String getParagraphIdByPosition(int paragraphPosition) {
        Collection<ParagraphIdentifier> paragraphIdentifiers = getPagePosition().getParagraphIdentifiers();

        if (!isValidParagraphPosition(paragraphPosition, paragraphIdentifiers)) {
            return null;
        }

        int position = 1;

        for (ParagraphIdentifier currentParagraphIdentifier : paragraphIdentifiers) {

            if (position == paragraphPosition) {
                return currentParagraphIdentifier.getParagraphId();
            }

            position++;
        }

        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("XliffPage.4"), paragraphPosition));
        }

        return null;
    }

    public XliffParagraphIterator getParagraphIterator() {
        return new XliffParagraphIterator();
    }

    public Element getXmlElement() {
        return _xmlElement;
    }

    /**
     * Accepts 1 up to the identifier count. Zero, negatives, a null or empty collection, or a
     * position beyond the size each log a message and return false.
     */
    private boolean isValidParagraphPosition(int paragraphPosition, Collection<ParagraphIdentifier> paragraphIdentifiers) {
        if (paragraphPosition <= 0) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffPage.1"));
            }

            return false;
        }

        if ((paragraphIdentifiers == null) || paragraphIdentifiers.isEmpty()) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffPage.2"));
            }

            return false;
        }

        if (paragraphPosition > paragraphIdentifiers.size()) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffPage.3"));
            }

            return false;
        }

        return true;
    }

    /**
     * The superclass works on the same element that this page wraps.
     */
    @Override
    protected Element getContentElement() {
        return getXmlElement();
    }
}
