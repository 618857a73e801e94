package org.brarimex.foundation3.xliff;

/**
 * Two values of one type, e.g. the same thing for the first and the second segment.
 */
public class Pair<T> {

    private final T _firstMember;

    private final T _secondMember;

    public Pair(T firstMember, T secondMember) {
        _firstMember = firstMember;
        _secondMember = secondMember;
    }

    public T getFirstMember() {
        return _firstMember;
    }

    public T getSecondMember() {
        return _secondMember;
    }
}
