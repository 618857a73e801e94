/*
 * Holds one phase's change data: EditDistanceCalculation writes the lengths and distance into an
 * entry it creates per phase name. The target-changed flag only moves from false to true through
 * updateTargetChanged.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

/**
 * Change status kept per phase. The -1 defaults mean the edit distance was not calculated.
 */
public class DirtinessStatus {

    /**
     * Set by EditDistanceCalculation to the longer of the two compared texts' lengths, so it stays
     * -1 when no distance was computed.
     */
    private int _edRevisionLength = -1;
    private int _revisionLength = 0;
    /**
     * isEditDistanceCaluclated tests this field alone, not the length fields.
     */
    private int _edValue = EditDistanceCalculation.NO_EDIT_DISTANCE;
    private boolean _targetChanged = false;
    private boolean _measuredSegment = false;
    /**
     * No initializer, so this starts at 0 by Java default.
     */
    private long _editingTime;
    private long _measuredWords = 0;

    public long getEditingTime() {
        return _editingTime;
    }

    public int getEdRevisionLength() {
        return _edRevisionLength;
    }

    public int getEdValue() {
        return _edValue;
    }

    public long getMeasuredWords() {
        return _measuredWords;
    }

    public int getRevisionLength() {
        return _revisionLength;
    }

    /**
     * A distance of 0, as for identical texts, still counts as calculated, since only
     * NO_EDIT_DISTANCE means none.
     */
    public boolean isEditDistanceCaluclated() {
        return getEdValue() != EditDistanceCalculation.NO_EDIT_DISTANCE;
    }

    public boolean isMeasuredSegment() {
        return _measuredSegment;
    }

    public boolean isTargetChanged() {
        return _targetChanged;
    }

    public void setEditingTime(long editingTime) {
        _editingTime = editingTime;
    }

    public void setEdRevisionLength(int edRevisionLength) {
        _edRevisionLength = edRevisionLength;
    }

    public void setEdValue(int edValue) {
        _edValue = edValue;
    }

    public void setMeasuredSegment(boolean measuredSegment) {
        _measuredSegment = measuredSegment;
    }

    public void setMeasuredWords(long measuredWords) {
        _measuredWords = measuredWords;
    }

    public void setRevisionLength(int revisionLength) {
        _revisionLength = revisionLength;
    }

    /**
     * Sticky flag: once true it stays true, and a later false cannot reset it.
     */
    public void updateTargetChanged(boolean targetChanged) {
        if (!_targetChanged)
            setTargetChanged(targetChanged);
    }

    /**
     * Private, so updateTargetChanged is the only writer and the flag cannot be cleared from
     * outside.
     */
    private void setTargetChanged(boolean targetChanged) {
        _targetChanged = targetChanged;
    }

}
