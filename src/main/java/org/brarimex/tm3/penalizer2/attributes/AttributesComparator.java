/*
 * Comparator set for penalty checks, where a false result makes the caller apply a penalty. Each
 * operator maps to the inner comparator that returns false when the operator's condition holds:
 * EQUAL fails on an equal value, NOTEQUAL on no equal value, CONTAINS on a contained value, and
 * STARTSWITH on a matching prefix, with the NOT forms doing the reverse. EQ is mapped like
 * NOTEQUAL and NEQ like EQUAL. Operators not in the map always pass, through the base class.
 */
package org.brarimex.tm3.penalizer2.attributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeOperator;

public class AttributesComparator extends AbstractAttributeComparator {

    /**
     * Filled once in the constructor and not changed afterwards; compareAttributes reads it on
     * every call.
     */
    private final Map<PenalizerAttributeOperator, AttributeComparator> COMPARATOR_MAP;

    public AttributesComparator() {
        COMPARATOR_MAP = new HashMap<PenalizerAttributeOperator, AttributeComparator>();
        COMPARATOR_MAP.put(PenalizerAttributeOperator.NOTEQUAL, new NotEqualComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.EQ, new NotEqualComparator());
        COMPARATOR_MAP.put(PenalizerAttributeOperator.EQUAL, new EqualComparator());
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
     * Fails when the TU value starts with any value, used as a regex prefix, and passes when it
     * starts with none. Example: with values [ab], TU "abc" fails and TU "xab" passes. A one-sided
     * absence fails.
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
                if (startMatch(values.get(i), tuValue)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Passes when the TU value starts with at least one value. Fails when it starts with none or
     * only one side is present.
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
                if (startMatch(values.get(i), tuValue)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fails when the TU value contains any value as a plain substring. An empty string in values
     * is contained in every TU value, so any present TU value then fails.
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
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Passes when the TU value contains at least one value. Fails when it contains none or only
     * one side is present.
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
                    return true;
                }
            }
            return false;
        }
    }
}
