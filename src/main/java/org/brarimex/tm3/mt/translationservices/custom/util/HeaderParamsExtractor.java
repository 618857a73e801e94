/*
 * Turns a list of header parameter strings of the form key=value into a map from key to value. Any
 * string that does not contain exactly one '=' is rejected with an InvalidArgumentException.
 */
package org.brarimex.tm3.mt.translationservices.custom.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.tm3.mt.Messages;

public class HeaderParamsExtractor {

    private static final char KEY_VALUE_DELIMITER = '=';
    private static final int VALID_EQUAL_COUNTER = 1;

    public static Map<String, String> extractHeaderParams(List<String> headerParams) {
        Map<String, String> params = new HashMap<>();
        // Entries are processed in list order, so a later entry with the same key replaces the
        // earlier value.
        for (String string : headerParams) {
            extractParam(string, params);
        }
        return params;
    }

    private static void extractParam(String string, Map<String, String> params) {
        char[] charArray = string.toCharArray();
        // The check runs first, so the scan below is certain to stop at an '=' inside the array.
        // For example, "lang=de" gives key "lang" and value "de", while "a=b=c" or "ab" throws.
        checkParam(charArray);
        StringBuilder keyBuilder = new StringBuilder();
        int index = 0;
        while (charArray[index] != KEY_VALUE_DELIMITER) {
            keyBuilder.append(charArray[index++]);
        }
        String key = keyBuilder.toString();
        index++;
        String value = string.substring(index);
        params.put(key, value);
    }

    private static void checkParam(char[] charArray) {
        int counter = 0;
        for (int i = 0; i < charArray.length; i++) {
            if (charArray[i] == KEY_VALUE_DELIMITER) {
                counter++;
            }
        }
        if (counter != VALID_EQUAL_COUNTER) {
            throw new InvalidArgumentException(
                    String.format(Messages.getString("HeaderParamsExtractor.0"), new String(charArray)));
        }
    }

}
