/*
 * Writes analysis results back into the file each document was read from: each paragraph is
 * updated as it arrives, and the whole XliffDocument is saved over the source path on close.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;

import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;

/**
 * {@link XliffParagraphWriter} implementation which writes back to the analyzed document's file.
 */
public class SameFileParagraphWriter extends AbstractXliffParagraphWriter {

    private String originalFilename;

    @Override
    public void close() {
        // Overwrites the input file, also after a failed analysis, since the analyzer calls close
        // in a finally block.
        getCurrentXliffDocument().save(new File(originalFilename));
    }

    @Override
    public void endSession() {
    }

    @Override
    public void initialize(AnalysisDocument document, AnalyzerConfiguration config) {
        originalFilename = document.getFile().getPath();
    }

    @Override
    public void write(XliffParagraphHolder paragraphHolder) {
        paragraphHolder.getParagraph().update();
    }
}
