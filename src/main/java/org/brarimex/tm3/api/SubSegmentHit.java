/*
 * Pairs a Range with an array of XliffTmSegment suggestions and an optional execution time.
 */
package org.brarimex.tm3.api;

import org.brarimex.foundation3.xliff.differences.Range;

public class SubSegmentHit {

    private Range _range;

    private XliffTmSegment[] _suggestions;
    private ExecutionTime _executionTime;

    /**
     * The range and the array are stored by reference, not copied. The execution time stays null
     * until setExecutionTime is called.
     */
    public SubSegmentHit(Range range, XliffTmSegment[] suggestions) {
        super();
        _range = range;
        _suggestions = suggestions;
    }

    /**
     * @return the executionTime
     */
    public ExecutionTime getExecutionTime() {
        return _executionTime;
    }

    public Range getRange() {
        return _range;
    }

    public XliffTmSegment[] getSuggestions() {
        return _suggestions;
    }

    /**
     * @param executionTime the executionTime to set
     */
    public void setExecutionTime(ExecutionTime executionTime) {
        _executionTime = executionTime;
    }

    public void setRange(Range range) {
        _range = range;
    }

    public void setSuggestions(XliffTmSegment[] suggestions) {
        _suggestions = suggestions;
    }

}
