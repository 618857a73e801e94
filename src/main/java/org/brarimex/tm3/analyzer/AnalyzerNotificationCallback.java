/*
 * Receives what the analyzer reports while it runs: intermediate result streams with their
 * component info, per-document errors and progress.
 */
package org.brarimex.tm3.analyzer;

import java.io.InputStream;

import org.brarimex.foundation3.core.progress.UserAbortException;

public interface AnalyzerNotificationCallback {

    /**
     * Can handle the intermediate result file
     */
    void handleFile(InputStream inputStream, AnalyzerComponentInfo analyzerComponentInfo);

    void handleException(AnalysisDocument analysisDocument, Throwable throwable);

    /**
     * Declared to throw UserAbortException, which lets the receiver stop the run from a progress
     * update.
     */
    void handleProgress(String progressMessage, int percentageComputed, int percentageTotal, int taskNumber,
            String taskName)
                    throws UserAbortException;
}
