/*
 * Collects analysis statistics for a batch of documents, keeping figures for each document and one
 * running total for the batch. The analyzer calls initialize for each document,
 * handleParagraphInfo for each paragraph, handleException when a document fails, and endSession
 * once at the end. Only one document record is open at a time. It moves to the finished list when
 * the next document starts, when it fails, or when the session ends.
 */
package org.brarimex.tm3.statistics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.analyzer.AnalyzerStatistics;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;

public class StatisticsImpl implements AnalyzerStatistics {
    public static final String DISPLAY_INTERNAL_FUZZIES = "statistisc.display.internalfuzzies";

    private Configuration _config;
    private StatisticsInfo _batchStatistics;
    /**
     * The open document record. It is null before the first initialize and after handleException
     * or endSession, so paragraph info arriving then throws a NullPointerException.
     */
    private DocumentStatistics _currentDocumentStatistics;
    /**
     * Finished records in the order they were closed; failed documents appear here with their
     * error message.
     */
    private List<DocumentStatistics> _documentsStatistics;
    private Date _endDate;
    private int _maxExceptions;
    private int _exceptionCount;
    private Date _startDate;

    public StatisticsImpl(Configuration config, int maxExceptions) {
        _config = config;
        _maxExceptions = maxExceptions;
        _batchStatistics = new StatisticsInfo(config);
        _documentsStatistics = new ArrayList<DocumentStatistics>();
        _exceptionCount = 0;
        _startDate = new Date();
    }

    @Override
    public void endSession() {
        DocumentStatistics documentStatistics = getCurrentDocumentStatistics();
        if (documentStatistics != null) {
            getDocumentsStatistics().add(documentStatistics);
        }
        setEndDate(new Date());
        // Clearing the open record keeps a later initialize or endSession from adding it to the
        // list a second time.
        _currentDocumentStatistics = null;
    }

    public StatisticsInfo getBatchStatistics() {
        return _batchStatistics;
    }

    public List<DocumentStatistics> getDocumentsStatistics() {
        return _documentsStatistics;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public int getMaxExceptions() {
        return _maxExceptions;
    }

    public Date getStartDate() {
        return _startDate;
    }

    @Override
    public void handleException(AnalysisDocument analysisDocument) {
        incrementExceptionCount();
        // The count is raised before the check, so with a limit of 3 only the first two failures
        // are recorded. From the third on, the open record is left in place and is later closed
        // without an error message.
        if (getExceptionCount() >= getMaxExceptions()) {
            return;
        }
        DocumentStatistics documentStatistics = getCurrentDocumentStatistics();
        String errorMsg = analysisDocument.getThrowable().getMessage();
        // A throwable may carry no message, so the exception class name is reported instead.
        if (errorMsg == null) {
            errorMsg = analysisDocument.getThrowable().getClass().getName();
        }
        documentStatistics.setErrorMessage(errorMsg);
        documentStatistics.setDocumentName(analysisDocument.getName());
        getDocumentsStatistics().add(documentStatistics);
        setCurrentDocumentStatistics(null);
    }

    @Override
    public void handleParagraphInfo(XliffParagraphHolder paragraphHolder, AnalyzerComponentInfo paragraphInfo) {
        // Each paragraph is counted twice: once for its own document and once in the batch total.
        getCurrentDocumentStatistics().appendStatistics(paragraphInfo);
        getBatchStatistics().appendStatistics(paragraphInfo);
    }

    @Override
    public void initialize(AnalysisDocument analysisDocument) {
        DocumentStatistics documentStatistics = getCurrentDocumentStatistics();
        // Adds a record that is still open, such as one whose failure came past the exception
        // limit.
        if (documentStatistics != null) {
            getDocumentsStatistics().add(documentStatistics);
        }
        DocumentStatistics newDocStatistics =
            new DocumentStatistics(getConfig());
        newDocStatistics.setDocumentName(analysisDocument.getName());
        setCurrentDocumentStatistics(newDocStatistics);
    }

    public void setEndDate(Date endDate) {
        _endDate = endDate;
    }

    public void setStartDate(Date stardDate) {
        _startDate = stardDate;
    }

    private Configuration getConfig() {
        return _config;
    }

    private DocumentStatistics getCurrentDocumentStatistics() {
        return _currentDocumentStatistics;
    }

    private int getExceptionCount() {
        return _exceptionCount;
    }

    private void incrementExceptionCount() {
        _exceptionCount++;
    }

    private void setCurrentDocumentStatistics(DocumentStatistics statistics) {
        _currentDocumentStatistics = statistics;
    }
}
