/*
 * Extends the shared statistics counters with a document name and an error message, so that each
 * analysed document can be reported on its own.
 */
package org.brarimex.tm3.statistics;

import org.apache.commons.configuration.Configuration;

public class DocumentStatistics extends StatisticsInfo {

    private String _documentName;
    /**
     * Null until set; a document that fails during analysis gets its exception message here.
     */
    private String _errorMessage;

    public DocumentStatistics(Configuration config) {
        super(config);
    }

    public String getDocumentName() {
        return _documentName;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public void setDocumentName(String documentName) {
        _documentName = documentName;
    }

    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }
}
