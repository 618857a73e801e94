package org.brarimex.tm3.analyzer.impl;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocument;

/**
 * {@link DocumentIterator} implementation which iterates over a given list of document roots and fetches all documents in the included
 * subfolders.
 */
public class RecursiveDocumentGroupIterator implements DocumentIterator {

    private Iterator<String> _documentIterator;

    private int _totalCount;

    /**
     * Replaces the given roots with the enumerated files, kept in the order DirectoryUtils returns
     * them.
     */
    public RecursiveDocumentGroupIterator(List<String> fileNames, String[] extensions) {
        // get all files with given extension
        fileNames = DirectoryUtils.enumerateFiles(fileNames, extensions);
        // get the file iterator
        _documentIterator = fileNames.iterator();
        // get total count of documents
        _totalCount = fileNames.size();
    }

    /**
     * With sort set, paths use natural String order: case-sensitive and not locale aware, unlike
     * the Collator in DocumentIteratorImpl. Sorting is in place, so the enumerated list must be
     * modifiable.
     */
    public RecursiveDocumentGroupIterator(List<String> fileNames, String[] extensions, boolean sort) {
        // get all files with given extension
        fileNames = DirectoryUtils.enumerateFiles(fileNames, extensions);

        if (sort) {
            Collections.sort(fileNames);
        }

        // get the file iterator
        _documentIterator = fileNames.iterator();
        // get total count of documents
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
        // The path serves as both document name and file.
        return new FileAnalysisDocument(name, new File(name));
    }

    private Iterator<String> getDocumentIterator() {
        return _documentIterator;
    }
}
