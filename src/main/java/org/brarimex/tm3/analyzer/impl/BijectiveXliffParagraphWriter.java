/*
 * Writer that produces one .txlf output per analysis document, either beside the input or in a
 * given folder. initialize records the document, derives the target file from its name, and only
 * then lets the base class build the XLIFF builder. endSession does nothing because each document
 * is saved by its own close.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;

/**
 * Writes as many XLIFF Documents as there are Analysis Documents in an output folder.
 * 
 */
public class BijectiveXliffParagraphWriter extends AbstractXliffParagraphWriter {

    private AnalysisDocument _document;

    private File _targetFolder;

    public BijectiveXliffParagraphWriter() {
        // A null folder places outputs beside the path taken from the document name.
        this._targetFolder = null;
    }

    public BijectiveXliffParagraphWriter(File targetFolder) {
        this._targetFolder = targetFolder;
    }

    @Override
    public void endSession() {
        // Do nothing
    }

    @Override
    public void initialize(AnalysisDocument doc, AnalyzerConfiguration config) {
        // Must be set before createTargetFile, which reads the document's name.
        this._document = doc;
        super.setTargetFile(createTargetFile());
        super.initialize(doc, config);
    }

    private File createTargetFile() {
        AnalysisDocument document = getDocument();
        File targetFolder = getTargetFolder();

        String outFileName = null;
        // The check is exact and case-sensitive: 'a.txlf' keeps its name, while 'a.TXLF' or
        // 'a.docx' gets '.txlf' appended.
        String extension = FilenameUtils.getExtension(document.getName());
        boolean xliffExtension = extension.equals(XLIFF_EXTENSION);

        if (targetFolder == null) {
            if (!xliffExtension) {
                outFileName = document.getName() + EXTENSION_DELIMITER + XLIFF_EXTENSION;
            }
            else {
                outFileName = document.getName();
            }
        }
        else {
            // With the folder /out, 'docs/a.docx' becomes '/out/a.docx.txlf'; only the file-name
            // part of the document name is kept.
            if (!xliffExtension) {
                outFileName = targetFolder.getAbsolutePath() + File.separator
                        + FilenameUtils.getName(document.getName()) + EXTENSION_DELIMITER + XLIFF_EXTENSION;
            }
            else {
                outFileName = targetFolder.getAbsolutePath() + File.separator
                        + FilenameUtils.getName(document.getName());
            }
        }

        return new File(outFileName);
    }

    private AnalysisDocument getDocument() {
        return _document;
    }

    private File getTargetFolder() {
        return _targetFolder;
    }
}
