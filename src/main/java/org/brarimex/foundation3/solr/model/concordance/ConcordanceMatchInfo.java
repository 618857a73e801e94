/*
 * Mutable holder for one concordance match: start and end, a separate pair of start and end
 * offsets, and an int mask.
 */
package org.brarimex.foundation3.solr.model.concordance;

public class ConcordanceMatchInfo {

    /**
     * Every position starts at -1 and the mask at 0 until a setter runs, so readers can tell unset
     * fields from real zero values.
     */
    private int _start = -1;
    private int _end = -1;
    private int _mask = 0;
    private int _startOffset = -1;
    private int _endOffset = -1;

    public int getEnd() {
        return _end;
    }

    public int getEndOffset() {
        return _endOffset;
    }

    public int getMask() {
        return _mask;
    }

    public int getStart() {
        return _start;
    }

    public int getStartOffset() {
        return _startOffset;
    }

    public void setEnd(int end) {
        this._end = end;
    }

    public void setEndOffset(int endOffset) {
        this._endOffset = endOffset;
    }

    public void setMask(int mask) {
        this._mask = mask;
    }

    public void setStart(int start) {
        this._start = start;
    }

    public void setStartOffset(int startOffset) {
        this._startOffset = startOffset;
    }
}
