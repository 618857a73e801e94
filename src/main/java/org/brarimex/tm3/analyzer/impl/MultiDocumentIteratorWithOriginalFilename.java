/*
 * Turns a list of file names, in list order, into FileAnalysisDocumentWithOriginalFilename
 * documents built from the name alone; the count is the list size taken at construction.
 */
package org.brarimex.tm3.analyzer.impl;

import java.util.Iterator;
import java.util.List;

import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocumentWithOriginalFilename;

/**
 * {@link DocumentIterator} implementation which iterates over the given list of files.
 */
public class MultiDocumentIteratorWithOriginalFilename implements DocumentIterator {

    private Iterator<String> _documentIterator;

    private int _totalCount;

    public MultiDocumentIteratorWithOriginalFilename(List<String> fileNames) {
        _documentIterator = fileNames.iterator();
        _totalCount = fileNames.size();
    }

    @Override
    public int getDocumentCount() {
        return _totalCount;
    }

    @Override
    public boolean hasNext() {
        return getDocumentIterator().hasNext();
    }

    @Override
    public AnalysisDocument next() {
        String name = getDocumentIterator().next();
        // Only the name string is passed; unlike MultiDocumentIterator no File is built here, and
        // unlike DocumentIteratorImpl no cleanup leverage path or txlf filename is set.
        return new FileAnalysisDocumentWithOriginalFilename(name);
    }

    private Iterator<String> getDocumentIterator() {
        return _documentIterator;
    }
}
