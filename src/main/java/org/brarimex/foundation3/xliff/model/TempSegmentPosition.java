/*
 * Fills one slot of the segment order with either a live working-copy position or the info kept
 * for a saved version; isHidden reads the flag from whichever of the two is set.
 */
package org.brarimex.foundation3.xliff.model;

/**
 * A segment slot: a working-copy position or the info of a saved version.
 */
public class TempSegmentPosition {

    private final SegmentPosition _segmentPosition;

    private final SegmentInfo _segmentInfo;

    public TempSegmentPosition(SegmentPosition segmentPosition, SegmentInfo segmentInfo) {
        _segmentPosition = segmentPosition;
        _segmentInfo = segmentInfo;
    }

    public SegmentPosition getSegmentPosition() {
        return _segmentPosition;
    }

    public SegmentInfo getSegmentInfo() {
        return _segmentInfo;
    }

    boolean isHidden() {
        // The position wins when both are set; when it is null, the info must be set or this
        // throws NullPointerException.
        return _segmentPosition != null ? _segmentPosition.isSegmentHidden() : _segmentInfo.isSegmentHidden();
    }
}
