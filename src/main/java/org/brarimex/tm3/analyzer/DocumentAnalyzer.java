/*
 * Analyses documents one by one. Each call gets the document together with its paragraph reader,
 * writer and statistics. initialize supplies the callback, and endSession finishes the run.
 */
package org.brarimex.tm3.analyzer;

import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;

public interface DocumentAnalyzer {

    void analyzeDocument(AnalyzerConfiguration analyzerConfiguration, AnalysisDocument analysisDocument,
            XliffParagraphReader xliffParagraphReader, XliffParagraphWriter xliffParagraphWriter,
            AnalyzerStatistics analyzerStatistics)
                    throws Exception;

    void endSession(AnalyzerConfiguration analyzerConfiguration);

    void initialize(AnalyzerConfiguration analyzerConfiguration, AnalyzerNotificationCallback callback)
            throws InitializeException;
}
