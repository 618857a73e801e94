/*
 * Turns a list of file names, in list order, into analysis documents each named by the string as
 * given and backed by a File built from it.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocument;

/**
 * {@link DocumentIterator} implementation which iterates over the given list of files.
 */
public class MultiDocumentIterator implements DocumentIterator {

    private Iterator<String> _documentIterator;

    private int _totalCount;

    public MultiDocumentIterator(List<String> fileNames) {
        // The count is fixed from the list size here; the iterator walks the caller's list itself.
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
        // No existence check is made; the same string serves as document name and path.
        return new FileAnalysisDocument(name, new File(name));
    }

    private Iterator<String> getDocumentIterator() {
        return _documentIterator;
    }
}
