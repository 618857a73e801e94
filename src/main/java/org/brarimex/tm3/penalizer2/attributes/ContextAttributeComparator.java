/*
 * Comparator set for golden checks, where true keeps golden status and false vetoes it. Each
 * operator maps to the comparator that returns true when the operator's condition holds, which
 * reverses the penalty comparator's mapping for EQ and NOTEQUAL. Here EQ and EQUAL require an
 * equal value, while NOTEQUAL and NEQ require none. The prefix and substring comparators are
 * defined separately in this class. Its prefix checks require every value to match rather than
 * any.
 */
package org.brarimex.tm3.penalizer2.attributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeOperator;

public class ContextAttributeComparator extends AbstractAttributeComparator {

    /**
     * Filled once in the constructor; compareAttributes looks operators up in it on every call.
     */
    private final Map<PenalizerAttributeOperator, AttributeComparator> COMPARATOR_MAP;

    public ContextAttributeComparator() {
        COMPARATOR_MAP = new HashMap<PenalizerAttributeOperator, AttributeComparator>();
        COMPARATOR_MAP.put(PenalizerAttributeOperator.NOTEQUAL, new EqualComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.EQ, new NotEqualComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.EQUAL, new NotEqualComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.NEQ, new EqualComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.CONTAINS, new ContainsComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.NOTCONTAIN, new NotContainComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.STARTSWITH, new StartsWidthComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.NOTSTARTWITH, new NotStartWidthComparator());
    }

    @Override
    protected Map<PenalizerAttributeOperator, AttributeComparator> getOperators() {
        return COMPARATOR_MAP;
    }

    /**
     * Passes only when the TU value starts with every value; the first value that is not a prefix
     * fails it. Example: TU "abc" passes with values [a, ab] and fails with [a, x].
     */
    private class StartsWidthComparator implements AttributeComparator {

        public boolean compare(String tuValue, List<String> values) {
            if (!canCompare(tuValue, values)) {
                return true;
            }

            if (areEqual(tuValue, values)) {
                return false;
            }

            for (int i = 0; i < values.size(); i++) {
                if (!startMatch(values.get(i), tuValue)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Passes when at least one value is not a prefix of the TU value. Fails when all are prefixes
     * or only one side is present. Example: values [a, x] with TU "abc" passes.
     */
    private class NotStartWidthComparator implements AttributeComparator {

        public boolean compare(String tuValue, List<String> values) {
            if (!canCompare(tuValue, values)) {
                return true;
            }

            if (areEqual(tuValue, values)) {
                return false;
            }
            for (int i = 0; i < values.size(); i++) {
                if (!startMatch(values.get(i), tuValue)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Passes when the TU value contains any value as a plain substring. Fails when it contains
     * none or a value is present on only one side. Example: TU "report_v2" with values [v2]
     * passes.
     */
    private class ContainsComparator implements AttributeComparator {

        public boolean compare(String tuValue, List<String> values) {
            if (!canCompare(tuValue, values)) {
                return true;
            }

            if (areEqual(tuValue, values)) {
                return false;
            }

            int max = values.size();

            for (int i = 0; i < max; i++) {
                if (tuValue.indexOf(values.get(i)) >= 0) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Fails when the TU value contains any value and passes when it contains none. A one-sided
     * absence fails.
     */
    private class NotContainComparator implements AttributeComparator {

        public boolean compare(String tuValue, List<String> values) {
            if (!canCompare(tuValue, values)) {
                return true;
            }

            if (areEqual(tuValue, values)) {
                return false;
            }

            for (int i = 0; i < values.size(); i++) {
                if (tuValue.indexOf(values.get(i)) >= 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
