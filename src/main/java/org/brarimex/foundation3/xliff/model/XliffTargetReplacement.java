/*
 * Defines replacement kinds whose codes are distinct powers of two. Any set of them packs into one
 * int by summing the codes, and unpacks by subtracting codes from largest to smallest. XliffTarget
 * keeps the packed value in its replacement attribute and converts it through the two static
 * methods here. NUMBER, URL and TAG pack to 13, and 13 unpacks to that same set in that order.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public enum XliffTargetReplacement {

    TAG(1, "tag"), //$NON-NLS-1$

    EMAIL(2, "email"), //$NON-NLS-1$

    URL(4, "url"), //$NON-NLS-1$

    NUMBER(8, "number"), //$NON-NLS-1$

    PUNCTUATION(16, "punctuation"), //$NON-NLS-1$

    TOKEN(32, "token"); //$NON-NLS-1$

    private int _code;

    private String _value;

    private static Map<Integer, XliffTargetReplacement> _replacementMap = new HashMap<>(8);

    XliffTargetReplacement(int code, String value) {
        _code = code;
        _value = value;
    }

    static {
        // Keys repeat each constructor code. A new kind needs a put here and a new power of two to
        // stay packable.
        _replacementMap.put(1, TAG);
        _replacementMap.put(2, EMAIL);
        _replacementMap.put(4, URL);
        _replacementMap.put(8, NUMBER);
        _replacementMap.put(16, PUNCTUATION);
        _replacementMap.put(32, TOKEN);
    }

    public String getValue() {
        return _value;
    }

    public long getCode() {
        return _code;
    }

    public static XliffTargetReplacement getReplacementByCode(int replacementCode) {
        return getReplacementMap().get(replacementCode);
    }

    protected static List<XliffTargetReplacement> parseReplacementValue(int replacementValue) {
        // The TreeSet sorts the codes so the descending iterator visits 32, 16, 8, 4, 2, 1. Taking
        // the largest fitting code first makes the result unique: 37 takes 32, then 4, then 1.
        TreeSet<Integer> allReplacementCodes = new TreeSet<>(getReplacementMap().keySet());
        List<Integer> usedReplacementCodes = new ArrayList<>();
        List<XliffTargetReplacement> usedReplacementTypes = new ArrayList<>();

        Iterator<Integer> descendingIterator = allReplacementCodes.descendingIterator();
        while (descendingIterator.hasNext()) {
            int code = descendingIterator.next();
            if (replacementValue >= code) {
                replacementValue -= code;
                usedReplacementCodes.add(code);
            }
        }

        // A remainder is left when the value exceeds 63, the sum of all codes. A negative value
        // skips every code and ends here too.
        if (replacementValue != 0) {
            throw new IllegalArgumentException(Messages.getString("XliffTarget.6")); //$NON-NLS-1$
        }

        for (Integer replacementCode : usedReplacementCodes) {
            usedReplacementTypes.add(getReplacementByCode(replacementCode));
        }

        return usedReplacementTypes;
    }

    protected static int generateReplacementValue(List<XliffTargetReplacement> replacementTypes) {
        int replacementValue = 0;

        // Every entry is added, so a repeated kind counts twice: TAG twice gives 2, which parses
        // back as EMAIL. An empty list gives 0.
        for (XliffTargetReplacement replacement : replacementTypes) {
            replacementValue += replacement.getCode();
        }

        return replacementValue;
    }

    private static Map<Integer, XliffTargetReplacement> getReplacementMap() {
        return _replacementMap;
    }
}
