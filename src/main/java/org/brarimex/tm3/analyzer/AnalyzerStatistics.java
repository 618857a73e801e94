/*
 * Gathers statistics per document from each paragraph and its component info, plus errors and the
 * end of the session.
 */
package org.brarimex.tm3.analyzer;

public interface AnalyzerStatistics {

    void endSession();

    void handleException(AnalysisDocument analysisDocument);

    void handleParagraphInfo(XliffParagraphHolder paragraphHolder, AnalyzerComponentInfo componentInfo);

    void initialize(AnalysisDocument analysisDocument);
}
