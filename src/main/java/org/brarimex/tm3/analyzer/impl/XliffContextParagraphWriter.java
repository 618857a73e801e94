/*
 * Writes each analyzed document as a .txlf file into a fixed target folder. initialize records the
 * current document, write updates each paragraph in the model, and close saves the whole
 * XliffDocument under a name derived from the recorded document, so initialize must run first.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;

/**
 * {@link XliffParagraphWriter} implementation which writes to the specified target folder.
 */
public class XliffContextParagraphWriter extends AbstractXliffParagraphWriter {

    private AnalysisDocument _document;

    private File _targetFolder;

    public XliffContextParagraphWriter(File targetFolder) {
        _targetFolder = targetFolder;
    }

    @Override
    public void close() {
        getCurrentXliffDocument().save(createTargetFile());
    }

    @Override
    public void endSession() {
    }

    @Override
    public void initialize(AnalysisDocument document, AnalyzerConfiguration config) {
        setDocument(document);
    }

    @Override
    public void write(XliffParagraphHolder paragraphHolder) {
        paragraphHolder.getParagraph().update();
    }

    /**
     * Only the base name is kept: a document named "in/report.docx" becomes report.txlf in the
     * target folder, so two documents with the same base name map to one file.
     */
    private File createTargetFile() {
        AnalysisDocument document = getDocument();
        String targetFolder = getTargetFolder().getAbsolutePath();
        String fileName = FilenameUtils.getBaseName(document.getName());
        File targetFile = new File(targetFolder + File.separator + fileName + ".txlf"); //$NON-NLS-1$
        return targetFile;
    }

    private AnalysisDocument getDocument() {
        return _document;
    }

    private File getTargetFolder() {
        return _targetFolder;
    }

    private void setDocument(AnalysisDocument document) {
        _document = document;
    }
}
