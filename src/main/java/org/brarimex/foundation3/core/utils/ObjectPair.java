package org.brarimex.foundation3.core.utils;

/**
 * Two values of any type; either may be null.
 */
public class ObjectPair<L, R> {

    private final L _left;
    private final R _right;

    public ObjectPair(L left, R right) {
        _left = left;
        _right = right;
    }

    public L getLeft() {
        return _left;
    }

    public R getRight() {
        return _right;
    }
}
