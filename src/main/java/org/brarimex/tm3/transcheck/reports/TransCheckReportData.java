/*
 * Collects translation check results per file name, each stored as either a list of segment errors
 * or the exception that stopped that file. It also holds the run's config and optional source and
 * target consistency error maps. Getters return the live collections, so writers such as the
 * adaptive one can and do modify them in place.
 */
package org.brarimex.tm3.transcheck.reports;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.consistency.SegmentBean;

public class TransCheckReportData {

    /**
     * Each constructor sets exactly one of the two fields; the other stays null.
     */
    public static class TransCheckReportBean {

        private List<SegmentError> errors;
        private Throwable exception;

        public TransCheckReportBean(List<SegmentError> errors) {
            this.errors = errors;
        }

        public TransCheckReportBean(Throwable exception) {
            this.exception = exception;
        }

        public List<SegmentError> getErrors() {
            return this.errors;
        }

        public Throwable getException() {
            return this.exception;
        }
    }

    private TransCheckConfig config;

    /**
     * The LinkedHashMap keeps files in the order they were first added. Adding a file name again
     * replaces its earlier result but keeps its position.
     */
    private Map<String, TransCheckReportBean> errors = new LinkedHashMap<String, TransCheckReportBean>();
    /**
     * Both stay null until their setters are called.
     */
    private Map<String, List<SegmentBean>> sourceConsistencyErrors;
    private Map<String, List<SegmentBean>> targetConsistencyErrors;

    public TransCheckReportData(TransCheckConfig tcConfig) {
        this.config = tcConfig;
    }

    public void add(String filename, List<SegmentError> errors) {
        this.errors.put(filename, new TransCheckReportBean(errors));
    }

    public void add(String filename, Throwable exception) {
        this.errors.put(filename, new TransCheckReportBean(exception));
    }

    public TransCheckConfig getConfig() {
        return this.config;
    }

    public Map<String, TransCheckReportBean> getErrors() {
        return this.errors;
    }

    public Map<String, List<SegmentBean>> getSourceConsistencyErrors() {
        return this.sourceConsistencyErrors;
    }

    public Map<String, List<SegmentBean>> getTargetConsistencyErrors() {
        return this.targetConsistencyErrors;
    }

    public void setSourceConsistencyErrors(Map<String, List<SegmentBean>> errors) {
        this.sourceConsistencyErrors = errors;
    }

    public void setTargetConsistencyErrors(Map<String, List<SegmentBean>> errors) {
        this.targetConsistencyErrors = errors;
    }
}
