/*
 * Base for a page whose paragraphs are listed in one of two ways. With a PagePosition and a
 * document, the iterator walks the page's recorded paragraph identifiers and loads each paragraph
 * from the document. Paragraphs whose segments are all hidden are left out unless the document
 * uses hidden segments. Otherwise it walks the child elements of the subclass's content element
 * whose resource-type attribute equals the paragraph constant, and wraps each in a new
 * XliffParagraph. The iterator is read-only.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffListIteratorImpl;
import org.dom4j.Element;

/**
 * A page of a document (a group with restype x-page) and the paragraphs on it.
 */
public abstract class AbstractXliffPageContent {

    /**
     * Iterates the current paragraphs of a read page, or the paragraph groups of a built one.
     */
    public class XliffParagraphIterator implements ListIterator<XliffParagraph>, Iterable<XliffParagraph> {

        private final ListIterator<ParagraphIdentifier> _identifiers;

        private final ListIterator<Element> _elements;

        public XliffParagraphIterator() {
            if (getPagePosition() != null && getXliffDocument() != null) {
                // The filter runs once, at construction, into a separate list, so later changes to
                // the page's identifier map do not show in this iterator.
                List<ParagraphIdentifier> identifiers = new ArrayList<>();
                for (ParagraphIdentifier identifier : getPagePosition().getParagraphIdentifiers()) {
                    if (getXliffDocument().useHiddenSegments()
                            || !identifier.getParagraphPosition().areAllSegmentsHidden()) {
                        identifiers.add(identifier);
                    }
                }
                _identifiers = new XliffListIteratorImpl<>(identifiers);
                _elements = null;
            } else {
                List<Element> paragraphs = new ArrayList<>();
                // Only direct children are scanned, so paragraph groups nested deeper are not
                // listed.
                for (Object child : getContentElement().elements()) {
                    Element element = (Element) child;
                    if (XliffConstants.PARAGRAPH_RESOURCE_TYPE
                            .equals(element.attributeValue(XliffAttribute.RESOURCE_TYPE.attribute()))) {
                        paragraphs.add(element);
                    }
                }
                _identifiers = null;
                _elements = new XliffListIteratorImpl<>(paragraphs);
            }
        }

        /**
         * The constructor sets exactly one of the two, and every navigation call goes through it.
         */
        private ListIterator<?> source() {
            return _identifiers != null ? _identifiers : _elements;
        }

        private XliffParagraph toParagraph(Object item) {
            if (item instanceof ParagraphIdentifier) {
                return getXliffDocument().getParagraph((ParagraphIdentifier) item);
            }
            // On a built page, a new XliffParagraph is created on every call, with null as its
            // second argument.
            return new XliffParagraph((Element) item, null, getXliffDocument());
        }

        @Override
        public boolean hasNext() {
            return source().hasNext();
        }

        @Override
        public XliffParagraph next() {
            return toParagraph(source().next());
        }

        @Override
        public boolean hasPrevious() {
            return source().hasPrevious();
        }

        @Override
        public XliffParagraph previous() {
            return toParagraph(source().previous());
        }

        @Override
        public int nextIndex() {
            return source().nextIndex();
        }

        @Override
        public int previousIndex() {
            return source().previousIndex();
        }

        @Override
        public Iterator<XliffParagraph> iterator() {
            // Returns itself, so it supports one for-each loop. A second loop continues from where
            // the first stopped.
            return this;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(XliffParagraph e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(XliffParagraph e) {
            throw new UnsupportedOperationException();
        }
    }

    private final PagePosition _pagePosition;

    private final XliffDocument _xliffDocument;

    protected AbstractXliffPageContent(PagePosition pagePosition, XliffDocument xliffDocument) {
        _pagePosition = pagePosition;
        _xliffDocument = xliffDocument;
    }

    public PagePosition getPagePosition() {
        return _pagePosition;
    }

    public XliffDocument getXliffDocument() {
        return _xliffDocument;
    }

    protected abstract Element getContentElement();
}
