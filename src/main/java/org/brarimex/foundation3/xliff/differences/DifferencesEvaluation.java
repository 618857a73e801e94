/*
 * Pairs the difference ranges of the first and second compared texts. The list constructor keeps
 * the given lists as they are. The copying constructor builds fresh Range objects, so later
 * setOffset or setLength calls on one evaluation do not reach the other.
 */
package org.brarimex.foundation3.xliff.differences;

import java.util.ArrayList;
import java.util.List;

/**
 * The ranges each text has that the other lacks.
 */
public class DifferencesEvaluation {

    private final List<Range> _firstDifferences;

    private final List<Range> _secondDifferences;

    public DifferencesEvaluation(List<Range> firstDifferences, List<Range> secondDifferences) {
        _firstDifferences = firstDifferences;
        _secondDifferences = secondDifferences;
    }

    /**
     * A deep copy.
     */
    public DifferencesEvaluation(DifferencesEvaluation other) {
        _firstDifferences = copy(other._firstDifferences);
        _secondDifferences = copy(other._secondDifferences);
    }

    private static List<Range> copy(List<Range> ranges) {
        List<Range> result = new ArrayList<>(ranges.size());
        for (Range range : ranges) {
            result.add(new Range(range.getOffset(), range.getLength()));
        }
        return result;
    }
}
