/*
 * Analyses a whole set of documents drawn from a DocumentIterator.
 */
package org.brarimex.tm3.analyzer;

import java.util.function.Function;

import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;

public interface DocumentGroupAnalyzer {

    /**
     * The function builds a paragraph reader for each document; one writer, callback and
     * statistics object serve the whole group.
     */
    void analyze(AnalyzerConfiguration configuration, DocumentIterator documentIterator,
            Function<AnalysisDocument, XliffParagraphReader> readerProducer, XliffParagraphWriter writer,
            AnalyzerNotificationCallback callback, AnalyzerStatistics statistics)
            throws InitializeException;
}
