/*
 * Analysis document backed by a file given at construction; it inherits name, type and error
 * handling from AbstractAnalysisDocument.
 */
package org.brarimex.tm3.analyzer;

import java.io.File;

public class FileAnalysisDocument extends AbstractAnalysisDocument {

    private File _file;

    public FileAnalysisDocument(String name, File file) {
        super(name);

        this._file = file;
    }

    @Override
    public File getFile() {
        return _file;
    }
}
