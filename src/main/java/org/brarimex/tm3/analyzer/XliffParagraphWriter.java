/*
 * Writes analysed paragraphs. It is initialised per document and closed per document or per
 * session, and each implementation decides how documents map to output files.
 */
package org.brarimex.tm3.analyzer;

import org.brarimex.foundation3.xliff.model.XliffDocument;

public interface XliffParagraphWriter {

    void close();

    void endSession();

    void handleException();

    void initialize(AnalysisDocument analysisDocument, AnalyzerConfiguration analyzerConfiguration);

    void setCurrentXliffDocument(XliffDocument document);

    void write(XliffParagraphHolder paragraphHolder);

}
