/*
 * Holds one file's results from a segment change report: the file name, the total segment count,
 * the counts of segments with source changes and with target changes, and any Throwable raised
 * while that file was processed. It is a plain mutable bean, so the counts start at zero and the
 * references start at null until they are set.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

public class SegmentStatistic {
    private Throwable _exception;
    private String _fileName;

    private int _sourceChanges;

    private int _targetChanges;
    private int _totalSegments;

    public Throwable getException() {
        return _exception;
    }

    public String getFileName() {
        return _fileName;
    }

    public int getSourceChanges() {
        return _sourceChanges;
    }

    public int getTargetChanges() {
        return _targetChanges;
    }

    public int getTotalSegments() {
        return _totalSegments;
    }

    public void setException(Throwable exception) {
        _exception = exception;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public void setSourceChanges(int sourceChanges) {
        _sourceChanges = sourceChanges;
    }

    public void setTargetChanges(int targetChanges) {
        _targetChanges = targetChanges;
    }

    public void setTotalSegments(int totalSegments) {
        _totalSegments = totalSegments;
    }
}
