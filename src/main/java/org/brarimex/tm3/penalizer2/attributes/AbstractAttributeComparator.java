/*
 * Shared base for the two attribute comparators. Each subclass supplies a map from operator to an
 * AttributeComparator, and compareAttributes looks up the operator and runs it on the TU value and
 * the value list. The helpers cover the edge cases the inner comparators check first: both sides
 * empty, a null TU value against an empty string, and a value present on only one side. A true
 * result means the check passes, and callers treat false as a failure.
 */
package org.brarimex.tm3.penalizer2.attributes;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeOperator;

abstract class AbstractAttributeComparator {

    private static final char REGEX_START = '^';

    /**
     * An operator with no entry in the subclass map always passes.
     */
    public boolean compareAttributes(final String tuValue, List<String> values,
            final PenalizerAttributeOperator op) {
        if (getOperators().containsKey(op)) {
            return getOperators().get(op).compare(tuValue, values);
        }
        return true;
    }

    /**
     * Lets a configured empty string stand for a missing TU value.
     */
    private boolean areEmptyEqual(final String tuValue, List<String> values) {
        return ((tuValue == null) && values.contains(""));
    }

    /**
     * True when exactly one side is absent: a null TU value with some values, or a TU value with
     * no values. Example: null with [a] and "x" with [] both give true.
     */
    boolean areEqual(final String tuValue, List<String> values) {
        if (((tuValue == null) && (values.size() > 0)) || ((tuValue != null) && (values.size() == 0))) {
            return true;
        }
        return false;
    }

    /**
     * False only when the TU value is null or empty and there are no values; the comparators then
     * pass without comparing.
     */
    boolean canCompare(String tuValue, List<String> values) {
        if (StringUtils.isEmpty(tuValue) && (values.size() == 0)) {
            return false;
        }
        return true;
    }

    protected abstract Map<PenalizerAttributeOperator, AttributeComparator> getOperators();

    /**
     * The value is used as a regular expression anchored at the start, so metacharacters act as
     * pattern syntax. For example "a.c" matches "abcd", and an invalid pattern throws.
     */
    boolean startMatch(final String value, String tuValue) {
        Pattern regex = Pattern.compile(REGEX_START + value);
        Matcher matcher = regex.matcher(tuValue);
        return matcher.find();
    }

    interface AttributeComparator {

        boolean compare(final String tuValue, List<String> values);
    }

    /**
     * Passes when the TU value differs from every value and fails when it equals one.
     * areEmptyEqual runs before areEqual because a null TU value with [""] would otherwise pass as
     * a one-sided absence.
     */
    class EqualComparator implements AttributeComparator {

        public boolean compare(String tuValue, List<String> values) {
            if (!canCompare(tuValue, values)) {
                return true;
            }

            if (areEmptyEqual(tuValue, values)) {
                return false;
            }

            if (areEqual(tuValue, values)) {
                return true;
            }
            for (int i = 0; i < values.size(); i++) {
                if (tuValue.equals(values.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Mirror of EqualComparator. Passes when the TU value equals one of the values, or is null
     * against [""]. Fails when it equals none or only one side is present.
     */
    class NotEqualComparator implements AttributeComparator {

        public boolean compare(final String tuValue, List<String> values) {
            if (!canCompare(tuValue, values)) {
                return true;
            }
            if (areEmptyEqual(tuValue, values)) {
                return true;
            }
            if (areEqual(tuValue, values)) {
                return false;
            }
            for (int i = 0; i < values.size(); i++) {
                if (tuValue == null) {
                    return true;
                }
                if (tuValue.equals(values.get(i))) {
                    return true;
                }
            }
            return false;
        }
    }
}
