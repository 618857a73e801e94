/*
 * Turns TM URLs into display text: a null or empty array gives "none", each null entry "none", and
 * several entries are joined with ", ", so {"a", null} gives "a, none".
 */
package org.brarimex.tm3.statistics.util;

import org.apache.commons.lang.ArrayUtils;

public class TmUrlDisplayHelper {

    public static String tmArrayToDisplayString(String[] tmUrls) {
        if(ArrayUtils.isEmpty(tmUrls)) {
            return "none";
        }

        if(tmUrls.length == 1) {
            return tmToDisplayString(tmUrls[0]);
        }

        StringBuffer result = new StringBuffer();

        int max = tmUrls.length;
        for(int i = 0; i < max; i++) {
            result.append(tmToDisplayString(tmUrls[i]));

            // No separator follows the last entry.
            if(i < max - 1) {
                result.append(", ");
            }
        }

        return result.toString();
    }

    public static String tmToDisplayString(String url) {
        return (url != null) ? url : "none";
    }
}
