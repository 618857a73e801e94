/*
 * Yields a single FileAnalysisDocumentWithOriginalFilename built from the file's path, after which
 * hasNext turns false; getDocumentCount is fixed at 1.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;

import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocumentWithOriginalFilename;

/**
 * {@link DocumentIterator} implementation which iterates over a single document
 */
public class SingleDocumentIteratorWithOriginalFilename implements DocumentIterator {

    private File _documentFile;

    private boolean _documentRead;

    public SingleDocumentIteratorWithOriginalFilename(File documentFile) {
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
        _documentRead = true;
        // Only the path string is passed on; no cleanup leverage path or txlf filename is set
        // here.
        return new FileAnalysisDocumentWithOriginalFilename(_documentFile.getPath());
    }
}
