/*
 * Lists every file below a folder, recursively and with no extension filter, and hands them out
 * one by one as analysis documents named by their absolute path. The list is fixed at
 * construction, so the count stays the same while iterating and files added later are not seen.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.FileAnalysisDocument;

public class DefaultDocumentGroupIterator implements DocumentIterator {

    private Iterator<File> _documentIterator;

    private int _totalCount;

    public DefaultDocumentGroupIterator(File documentGroup) {
        // A null extension array accepts all files; true descends into subfolders.
        Collection<File> fileCollection = FileUtils.listFiles(documentGroup, null, true);
        // get files inside this group
        _documentIterator = fileCollection.iterator();
        // get total count of documents
        _totalCount = fileCollection.size();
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
        File doc = getDocumentIterator().next();
        return new FileAnalysisDocument(doc.getAbsolutePath(), doc);
    }

    private Iterator<File> getDocumentIterator() {
        return _documentIterator;
    }
}
