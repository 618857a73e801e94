package org.brarimex.foundation3.xliff.model;

/**
 * A match score from 0 to 100; -1 means no score.
 */
public class XliffScore {

    private int _value;

    public XliffScore(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public void setValue(int value) {
        _value = value;
    }
}
