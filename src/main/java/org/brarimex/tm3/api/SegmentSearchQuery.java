package org.brarimex.tm3.api;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * Searches the terms or sub-segments found in one segment.
 */
public class SegmentSearchQuery extends AbstractSegmentSearchQuery {

    private XliffSegment _segment;

    public SegmentSearchQuery() {
        super();
    }

    public XliffSegment getSegment() {
        return _segment;
    }

    public void setSegment(XliffSegment segment) {
        _segment = segment;
    }
}
