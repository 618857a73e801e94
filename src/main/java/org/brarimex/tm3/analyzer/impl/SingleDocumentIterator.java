/*
 * Yields one analysis document for the given file, named by its path; hasNext turns false after
 * the first next call, and the count is always 1.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;

import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocument;

/**
 * {@link DocumentIterator} implementation which iterates over a single document
 */
public class SingleDocumentIterator implements DocumentIterator {

    private File _documentFile;

    private boolean _documentRead;

    public SingleDocumentIterator(File documentFile) {
        _documentFile = documentFile;
        _documentRead = false;
    }

    @Override
    public int getDocumentCount() {
        return 1;
    }

    @Override
    public boolean hasNext() {
        return !_documentRead;
    }

    @Override
    public AnalysisDocument next() {
        // The flag only feeds hasNext; next returns a document for the same file on every call.
        _documentRead = true;
        return new FileAnalysisDocument(_documentFile.getPath(), _documentFile);
    }
}
