package org.brarimex.tm3.api;

/**
 * A translation memory query for one plain-text segment.
 */
public class LiteTmQuery extends AbstractTmQuery {

    private LiteSegment _liteSegment;

    public LiteTmQuery() {
        super();
    }

    public LiteSegment getLiteSegment() {
        return _liteSegment;
    }

    public void setLiteSegment(LiteSegment liteSegment) {
        _liteSegment = liteSegment;
    }
}
