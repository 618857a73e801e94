package org.brarimex.foundation3.xliff.model;

/**
 * A match score from 0 to 100; -1 means no score.
 */
public class XliffScore {

    private final int _value;

    public XliffScore(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof XliffScore && ((XliffScore) obj)._value == _value;
    }

    @Override
    public int hashCode() {
        return _value;
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
