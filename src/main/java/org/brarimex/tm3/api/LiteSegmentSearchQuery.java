/*
 * Pairs a list of plain-text segments with the inherited segment search settings and a flag for
 * distinguishing entry attributes; the flag starts false and the list null until set.
 */
package org.brarimex.tm3.api;

import java.util.List;

/**
 * Segment search over plain-text segments, as received by the HTTP service.
 */
public class LiteSegmentSearchQuery extends AbstractSegmentSearchQuery {

    private boolean _distinguishEntryAttributes;

    private List<LiteSegment> _segments;

    public LiteSegmentSearchQuery() {
        super();
    }

    public List<LiteSegment> getSegments() {
        return _segments;
    }

    public boolean isDistinguishEntryAttributes() {
        return _distinguishEntryAttributes;
    }

    public void setDistinguishEntryAttributes(boolean distinguishEntryAttributes) {
        _distinguishEntryAttributes = distinguishEntryAttributes;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setSegments(List<LiteSegment> segments) {
        _segments = segments;
    }
}
