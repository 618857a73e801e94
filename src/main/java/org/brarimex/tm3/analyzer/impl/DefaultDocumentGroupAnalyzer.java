package org.brarimex.tm3.analyzer.impl;

import java.util.function.Function;

import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.AnalyzerStatistics;
import org.brarimex.tm3.analyzer.DocumentAnalyzer;
import org.brarimex.tm3.analyzer.DocumentGroupAnalyzer;
import org.brarimex.tm3.analyzer.DocumentIterator;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphWriter;

/**
 * Analyzes the documents of an iterator one at a time with a single DocumentAnalyzer, reporting
 * progress and per-document failures to the callback.
 */
public class DefaultDocumentGroupAnalyzer implements DocumentGroupAnalyzer {

    private DocumentAnalyzer _documentAnalyzer;

    public DefaultDocumentGroupAnalyzer(DocumentAnalyzer documentAnalyzer) {
        _documentAnalyzer = documentAnalyzer;
    }

    @Override
    public void analyze(AnalyzerConfiguration config, DocumentIterator documentIterator,
            Function<AnalysisDocument, XliffParagraphReader> readerFinder, XliffParagraphWriter writer,
            AnalyzerNotificationCallback callback, AnalyzerStatistics statistics) throws InitializeException {
        // get document count
        int docCount = documentIterator.getDocumentCount();
        // Incremented before first use, so the first document gets index 0.
        int currentIndex = -1;
        // A document count of -1 means unknown; progress then stays -1 for every document.
        int progress = (docCount != -1 ? 0 : -1);

        DocumentAnalyzer documentAnalyzer = getDocumentAnalyzer();
        // initialize the document analyzer
        documentAnalyzer.initialize(config, callback);
        try {
            while (documentIterator.hasNext()) {
                AnalysisDocument analysisDocument = documentIterator.next();
                XliffParagraphReader reader = readerFinder.apply(analysisDocument);
                currentIndex++;
                // calculate percentage if we have compatible document count
                if (docCount != -1) {
                    progress = calculatePercentage(currentIndex, docCount);
                }

                // handle case where reader is null (no appropriate reader found)
                if (reader == null) {
                    // notify callback
                    callback.handleProgress(analysisDocument.getName(), docCount, currentIndex, progress,
                            Messages.getString("DefaultDocumentGroupAnalyzer.1")); //$NON-NLS-1$
                } else {
                    // A throwable already stored on the document means it could not be parsed; it
                    // is reported and analysis skipped, but progress is still reported.
                    Throwable throwable = analysisDocument.getThrowable();
                    // there was an error parsing the document
                    if (throwable != null) {
                        // notify callback
                        callback.handleException(analysisDocument, throwable);
                    } else {
                        // analyze this document
                        try {
                            analyzeDocument(config, analysisDocument, reader, writer, statistics);
                        } catch (Throwable t) {
                            // The failure is recorded on the document before cleanup, so
                            // statistics can read it.
                            analysisDocument.setThrowable(t);
                            // release any resources held by the reader
                            reader.closeReader();
                            // release any resources held by the writer
                            writer.handleException();
                            // hand exception over to the statistics
                            statistics.handleException(analysisDocument);
                            // if operation was aborted by user, abort all analyzing
                            if (t instanceof UserAbortException) {
                                // A user abort stops the whole run without notifying the callback
                                // or reporting progress; the finally block still ends all
                                // sessions.
                                return;
                            }
                            // notify callback
                            callback.handleException(analysisDocument, t);
                        }
                    }
                    // notify callback
                    callback.handleProgress(analysisDocument.getName(), docCount, currentIndex, progress, null);
                }
            }
        } finally {
            // don't forget to end the session
            documentAnalyzer.endSession(config);
            // Sessions end in this order: analyzer components, statistics, writer.
            statistics.endSession();
            writer.endSession();
        }
    }

    public DocumentAnalyzer getDocumentAnalyzer() {
        return _documentAnalyzer;
    }

    /**
     * @param config
     * @param analysisDocument
     * @param reader
     * @param writer
     * @param statistics
     * @throws Exception
     */
    private void analyzeDocument(AnalyzerConfiguration config, AnalysisDocument analysisDocument,
            XliffParagraphReader reader, XliffParagraphWriter writer, AnalyzerStatistics statistics) throws Exception {
        getDocumentAnalyzer().analyzeDocument(config, analysisDocument, reader, writer, statistics);
    }

    /**
     * @param currentIndex
     * @param docCount
     * @return
     */
    private int calculatePercentage(int currentIndex, int docCount) {
        // The pre-increment works on the local copy and makes the count 1-based: index 0 of 4
        // gives 25, index 3 of 4 gives 100, index 0 of 3 truncates to 33.
        return (int) (((float) ++currentIndex / docCount) * 100);
    }
}
