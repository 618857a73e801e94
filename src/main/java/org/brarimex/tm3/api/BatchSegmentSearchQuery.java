/*
 * Carries a list of XLIFF segments alongside the search settings inherited from
 * AbstractSegmentSearchQuery.
 */
package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * Runs the same segment search settings over several segments.
 */
public class BatchSegmentSearchQuery extends AbstractSegmentSearchQuery {

    private List<XliffSegment> _segments;

    public BatchSegmentSearchQuery() {
        super();
    }

    public List<XliffSegment> getSegments() {
        return _segments;
    }

    public void setSegments(List<XliffSegment> segments) {
        // The caller's list is kept by reference, not copied.
        _segments = segments;
    }
}
