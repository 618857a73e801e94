/*
 * Writer whose every method does nothing, for runs where paragraphs are analyzed and counted but
 * nothing is written; the analyzer may call any of its methods in any order without effect.
 */
package org.brarimex.tm3.analyzer.impl;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.analyzer.XliffParagraphWriter;

public class NullXliffParagraphWriter implements XliffParagraphWriter {

    @Override
    public void close() {
    }

    @Override
    public void endSession() {
    }

    @Override
    public void handleException() {
    }

    @Override
    public void initialize(AnalysisDocument document, AnalyzerConfiguration config) {
    }

    @Override
    public void setCurrentXliffDocument(XliffDocument document) {
    }

    /**
     * Does not call update on the paragraph as the file writers do.
     */
    @Override
    public void write(XliffParagraphHolder paragraphHolder) {
    }
}
