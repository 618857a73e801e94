/*
 * Lifecycle contract for paragraph readers: initializeReader first, then startReader to push
 * paragraphs to a callback, then closeReader to release the document.
 */
package org.brarimex.foundation3.xliff.filters;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Reads a document paragraph by paragraph.
 */
public interface XliffParagraphReader {

    void initializeReader(File file, Configuration configuration, Locale sourceLocale) throws Exception;

    /**
     * In the default implementation this is null before initializeReader and after closeReader.
     */
    XliffDocument getXliffDocument();

    void startReader(XliffParagraphReaderCallback callback) throws Exception;

    void closeReader();
}
