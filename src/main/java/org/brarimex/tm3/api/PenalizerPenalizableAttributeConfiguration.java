/*
 * Adds an integer penalty to an attribute configuration and folds it into equality and hashing, so
 * two configurations with equal specs but different penalties are unequal.
 */
package org.brarimex.tm3.api;

import java.util.List;

/**
 * Attribute specs whose mismatch costs a match the given penalty.
 */
public class PenalizerPenalizableAttributeConfiguration extends PenalizerAttributeConfiguration {

    private int _penalty;

    public PenalizerPenalizableAttributeConfiguration(List<PenalizerAttributeSpec> specs, int penalty) {
        super(specs);
        _penalty = penalty;
    }

    @Override
    public boolean equals(final Object obj) {
        return super.equals(obj) && _penalty == ((PenalizerPenalizableAttributeConfiguration) obj)._penalty;
    }

    public int getPenalty() {
        return _penalty;
    }

    @Override
    public int hashCode() {
        // For example, a parent hash of 2 and a penalty of 5 give 31 * 2 + 5 = 67.
        return 31 * super.hashCode() + _penalty;
    }
}
