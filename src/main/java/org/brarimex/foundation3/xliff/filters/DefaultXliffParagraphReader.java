/*
 * Implements the reader lifecycle. initializeReader opens and initializes an XliffDocument over
 * the file, startReader walks its paragraph iterator with one item of lookahead, and closeReader
 * disposes the document. The document is the only state shared between these calls, so startReader
 * needs a prior initializeReader. A new initializeReader disposes any earlier document first.
 */
package org.brarimex.foundation3.xliff.filters;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Reads a TXLF file with XliffDocument, handing each paragraph with its neighbours to the callback.
 */
public class DefaultXliffParagraphReader implements XliffParagraphReader {

    private static final Log _logger = LogFactory.getLog(DefaultXliffParagraphReader.class);

    private final File _tempDirectory;

    private XliffDocument _document;

    /**
     * @param tempDirectory where the document keeps its working copy; null for the default
     */
    public DefaultXliffParagraphReader(File tempDirectory) {
        _tempDirectory = tempDirectory;
    }

    public DefaultXliffParagraphReader() {
        this(null);
    }

    @Override
    public void initializeReader(File file, Configuration configuration, Locale sourceLocale) {
        // Releases a document left from an earlier initialization before it is replaced.
        closeReader();
        _document = new XliffDocument(file, _tempDirectory);
        _document.initialize();
        // A mismatch with the expected source locale is only logged, and only when info logging is
        // enabled; it does not stop the reader.
        if (sourceLocale != null && !sourceLocale.equals(_document.getSourceLocale()) && _logger.isInfoEnabled()) {
            _logger.info(file + ": source locale " + _document.getSourceLocale() + ", expected " + sourceLocale);
        }
    }

    @Override
    public XliffDocument getXliffDocument() {
        return _document;
    }

    @Override
    public void startReader(XliffParagraphReaderCallback callback) {
        if (_document == null) {
            throw new IllegalStateException("initializeReader was not called");
        }
        XliffDocument.XliffParagraphIterator iterator = _document.getParagraphIterator();
        XliffParagraph before = null;
        // The next paragraph is fetched before each callback. With paragraphs P1 and P2 the calls
        // are (null, P1, P2) and then (P1, P2, null). An empty document makes no call at all.
        XliffParagraph current = iterator.hasNext() ? iterator.next() : null;
        while (current != null) {
            XliffParagraph after = iterator.hasNext() ? iterator.next() : null;
            callback.handleXliffParagraph(before, current, after);
            before = current;
            current = after;
        }
    }

    /**
     * Disposes the document; safe to call more than once.
     */
    @Override
    public void closeReader() {
        if (_document != null) {
            _document.dispose();
            _document = null;
        }
    }
}
