/*
 * Mutable offset and length pair; DifferencesCalculator grows the last range through setLength
 * when it merges adjacent runs.
 */
package org.brarimex.foundation3.xliff.differences;

/**
 * A stretch of text: its start offset and length in characters.
 */
public class Range {

    private int _offset;

    private int _length;

    public Range(int offset, int length) {
        _offset = offset;
        _length = length;
    }

    public int getOffset() {
        return _offset;
    }

    public void setOffset(int offset) {
        _offset = offset;
    }

    public int getLength() {
        return _length;
    }

    public void setLength(int length) {
        _length = length;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash both use the two mutable fields, so a Range changed after being put
        // into a hash-based collection will no longer be found there.
        return obj instanceof Range && ((Range) obj)._offset == _offset && ((Range) obj)._length == _length;
    }

    @Override
    public int hashCode() {
        return 31 * _offset + _length;
    }
}
