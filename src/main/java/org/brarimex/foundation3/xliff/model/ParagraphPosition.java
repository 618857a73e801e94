package org.brarimex.foundation3.xliff.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains positional information about a {@link XliffParagraph}.
 * <ul>
 * <li>_paragraphStart - The number of characters preceding the start of the paragraph tag
 * within the skeleton file.</li>
 * <li>_paragraphLength - The number of characters in the &lt;trans-unit&gt; block of the skeleton file.</li>
 * <li>_segmentPositions - Contains the positions of each segment within the &lt;trans-unit&gt;/&lt;seg-source&gt;
 * block</li>
 * </ul>
 * 
 */
public class ParagraphPosition {

    private int _paragraphLength;
    private long _paragraphStart;
    private Map<String, SegmentPosition> _segmentPositions;
    private boolean _allSegmentsHidden;

    /**
     * Constructs a {@link ParagraphPosition}.
     * 
     * @param paragraphStart
     *            - The number of bytes preceding the start of a paragraph tag within the skeleton file.
     * @param paragraphLength
     *            - The number of bytes in the &lt;trans-unit&gt; block of the skeleton file.
     */
    public ParagraphPosition(long paragraphStart, int paragraphLength) {
        // The segment map stays null here until addSegmentPosition creates it, and
        // areAllSegmentsHidden stays false.
        this._paragraphStart = paragraphStart;
        this._paragraphLength = paragraphLength;
    }

    /**
     * Constructs a {@link ParagraphPosition}.
     * 
     * @param paragraphStart
     *            - The number of bytes preceding the start of a paragraph tag within the skeleton file.
     * @param paragraphLength
     *            - The number of bytes in the &lt;trans-unit&gt; block of the skeleton file.
     * @param segmentPositions
     *            - Contains any specific segment alignment information for the current
     *            {@link #ParagraphPosition(long, int)}.
     */
    public ParagraphPosition(long paragraphStart, int paragraphLength, Map<String, SegmentPosition> segmentPositions) {
        this(paragraphStart, paragraphLength);
        this._segmentPositions = segmentPositions;
        // The flag is computed once. Segments added later through addSegmentPosition do not update
        // it.
        setAllSegmentsHidden();
    }

    /**
     * Add an additional {@link SegmentPosition}
     * 
     * @param segmentId
     *            - The segment ID.
     * @param segmentPosition
     *            - The {@link SegmentPosition}.
     */
    public void addSegmentPosition(String segmentId, SegmentPosition segmentPosition) {
        // Writes go into the map passed to the constructor, which is stored without copying, so
        // the caller sees the change.
        if (_segmentPositions == null) {
            _segmentPositions = new HashMap<>();
        }
        getSegmentPositions().put(segmentId, segmentPosition);
    }

    public boolean areAllSegmentsHidden() {
        return _allSegmentsHidden;
    }

    /**
     * Returns whether this {@link ParagraphPosition} and Object are equal.
     * 
     * @param op1 - The Object to be tested for equality.
     * @return True if the specified Object is a {@link ParagraphPosition} and the paragraphLength and paragraphStart
     *         are equal. False otherwise.
     */
    @Override
    public boolean equals(Object op1) {
        if (!(op1 instanceof ParagraphPosition)) {
            return false;
        }

        ParagraphPosition paragraphPosition = (ParagraphPosition) op1;

        if ((getParagraphLength() != paragraphPosition.getParagraphLength()) || (getParagraphStart() != paragraphPosition.getParagraphStart())) {
            return false;
        }

        return true;
    }

    /**
     * Returns the paragraphLength.
     * 
     * @return the paragraphLength.
     */
    public int getParagraphLength() {
        return _paragraphLength;
    }

    /**
     * Returns the paragraphStart.
     * 
     * @return the paragraphStart.
     */
    public long getParagraphStart() {
        return _paragraphStart;
    }

    /**
     * Returns the segmentPositions.
     * 
     * @return the segmentPositions.
     */
    public Map<String, SegmentPosition> getSegmentPositions() {
        return _segmentPositions;
    }

    /**
     * Returns the XOR of the hashes of the paragraphStart and the paragraphLength.
     * 
     * @return - XOR computed hash of paragraphStart and paragraphLength.
     */
    @Override
    public int hashCode() {
        // This stays consistent with equals because both use only start and length, ignoring
        // segments and the hidden flag. With start 10 and length 3, the result is 10 ^ 3 = 9.
        return ((Long.valueOf(getParagraphStart())).hashCode() ^ (Integer.valueOf(getParagraphLength())).hashCode());
    }

    /**
     * Start and length feed hashCode and equals. An instance held in a hash set or used as a map
     * key must be removed before this call and reinserted afterwards.
     */
    public void updatePositions(long startValue, int adjustedLen) {
        _paragraphStart = startValue;
        _paragraphLength = adjustedLen;
    }

    private void setAllSegmentsHidden() {
        Map<String, SegmentPosition> segments = getSegmentPositions();

        // This early return matters because allMatch on an empty stream returns true. A null or
        // empty map must leave the flag false.
        if ((segments == null) || segments.values()
                .isEmpty()) {
            return;
        }

        _allSegmentsHidden = segments.values()
                .stream()
                .allMatch(segmentPosition -> segmentPosition.isSegmentHidden());
    }
}
