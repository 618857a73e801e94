/*
 * Records where one trans-unit sits in the working copy as a start offset and length, along with
 * its id and hidden flag; the paragraph is attached later through the setter. Equality uses start,
 * length and id, so two positions for the same unit match even when their hidden flags or
 * paragraphs differ. hashCode uses only start and length, which stays consistent with equals.
 */
package org.brarimex.foundation3.xliff.model;

/**
 * Byte range of a trans-unit in the working copy; equal by start, length and id.
 */
public class SegmentPosition {

    private final long _segmentStart;

    private final int _segmentLength;

    private final String _segmentId;

    private final boolean _segmentHidden;

    /**
     * The only mutable field. It stays null until setParagraphIdentifier is called, and it takes
     * no part in equals or hashCode, so setting it does not move an entry already stored in a hash
     * set.
     */
    private ParagraphIdentifier _paragraphIdentifier;

    public SegmentPosition(long segmentStart, int segmentLength, String segmentId) {
        // A position built without a flag counts as visible.
        this(segmentStart, segmentLength, segmentId, false);
    }

    public SegmentPosition(long segmentStart, int segmentLength, String segmentId, boolean segmentHidden) {
        _segmentStart = segmentStart;
        _segmentLength = segmentLength;
        _segmentId = segmentId;
        _segmentHidden = segmentHidden;
    }

    public long getSegmentStart() {
        return _segmentStart;
    }

    public int getSegmentLength() {
        return _segmentLength;
    }

    public String getSegmentId() {
        return _segmentId;
    }

    public boolean isSegmentHidden() {
        return _segmentHidden;
    }

    public ParagraphIdentifier getParagraphIdentifier() {
        return _paragraphIdentifier;
    }

    public void setParagraphIdentifier(ParagraphIdentifier paragraphIdentifier) {
        _paragraphIdentifier = paragraphIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SegmentPosition)) {
            return false;
        }
        SegmentPosition other = (SegmentPosition) obj;
        return _segmentStart == other._segmentStart && _segmentLength == other._segmentLength
                && java.util.Objects.equals(_segmentId, other._segmentId);
    }

    @Override
    public int hashCode() {
        // The id is left out of the hash, but equal positions share start and length, so they hash
        // alike. Example: start 10 and length 5 give 10 ^ 5 = 15.
        return Long.hashCode(_segmentStart) ^ _segmentLength;
    }
}
