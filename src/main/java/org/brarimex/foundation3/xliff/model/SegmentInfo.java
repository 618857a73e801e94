package org.brarimex.foundation3.xliff.model;

/**
 * A segment known only from a saved paragraph version: its id, paragraph and hidden flag.
 */
public class SegmentInfo {

    private final String _segmentId;

    private final ParagraphIdentifier _paragraphIdentifier;

    private final boolean _segmentHidden;

    public SegmentInfo(String segmentId, ParagraphIdentifier paragraphIdentifier, boolean segmentHidden) {
        _segmentId = segmentId;
        _paragraphIdentifier = paragraphIdentifier;
        _segmentHidden = segmentHidden;
    }

    public String getSegmentId() {
        return _segmentId;
    }

    public ParagraphIdentifier getParagraphIdentifier() {
        return _paragraphIdentifier;
    }

    public boolean isSegmentHidden() {
        return _segmentHidden;
    }
}
