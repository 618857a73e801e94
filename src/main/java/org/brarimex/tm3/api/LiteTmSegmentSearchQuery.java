package org.brarimex.tm3.api;

/**
 * Sub-segment search in a TM for one plain-text segment.
 */
public class LiteTmSegmentSearchQuery extends AbstractSegmentSearchQuery {

    private LiteSegment _liteSegment;

    public LiteTmSegmentSearchQuery() {
        super();
    }

    public LiteSegment getLiteSegment() {
        return _liteSegment;
    }

    public void setLiteSegment(LiteSegment liteSegment) {
        _liteSegment = liteSegment;
    }
}
