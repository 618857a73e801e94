package org.brarimex.tm3.transcheck.components;

/**
 * Data object that holds position of track changes marks
 *
 */
public class TCPosition {

    private final int _offset;
    private final int _range;

    /**
     * Both values are stored as given, with no check that they are non-negative.
     */
    public TCPosition(int offset,
                      int range) {
        _offset = offset;
        _range = range;
    }

    public int getOffset() {
        return _offset;
    }

    public int getRange() {
        return _range;
    }

}
