/*
 * Recognises numbers that may be signed and wrapped in parentheses, with comma, dot and
 * non-breaking space (char 160) accepted as separators. findEndOffset returns the exclusive end
 * index of such a number at the very start of the text, or -1 when no digit follows the optional
 * prefix. isNumber tests whether the whole trimmed text is such a number. getNumberStart and
 * trimBraces are the helpers that skip the prefix and strip the outer braces.
 */
package org.brarimex.tm3.leveragesupport.util;

import org.apache.commons.lang.StringUtils;

public class NumberUtil {

    private static final String OPEN_BRACES = "(";
    private static final String CLOSED_BRACES = ")";

    /**
     * Example "(12.5) rest": start is 1, the digits and the dot advance end to 5, and the ")" at
     * index 5 makes it 6. For "10. x", end reaches 3 and then the trailing dot is dropped, giving
     * 2. The text is not trimmed, so leading whitespace gives -1.
     */
    public static int findEndOffset(String text) {
        if (StringUtils.isNotEmpty(text)) {
            char[] chars = text.toCharArray();

            int start = getNumberStart(chars);

            boolean digitFounded = false;
            int end = start;
            for (int i = start; i < chars.length; i++) {
                if ((chars[i] >= '0') && (chars[i] <= '9')) {
                    digitFounded = true;
                    end++;
                } else {
                    if ((chars[i] == ',') || (chars[i] == '.') || (chars[i] == 160)) {
                        end++;
                    } else {
                        break;
                    }
                }
            }

            if (digitFounded) {
                // checking up closed braces
                if ((end < chars.length) && (chars[end] == CLOSED_BRACES.charAt(0))) {
                    end++;
                }

                // checking up separators at end of number ('10 ...')
                if ((chars[(end - 1)] == ',') || (chars[(end - 1)] == '.') || (chars[(end - 1)] == 160)) {
                    end--;
                }

                return end;
            }
        }
        return -1;
    }

    /**
     * Example "-(1,000)": trimBraces removes only the trailing ")", giving "-(1,000". The sign and
     * the "(" are skipped, and the digits and comma pass, so the result is true. Text made only of
     * separators, such as ".", returns false because no digit is found.
     */
    public static boolean isNumber(String text) {
        if (StringUtils.isNotEmpty(text)) {
            String trimmed = StringUtils.trim(text);
            // strip surrounding braces, e.g. (192)
            trimmed = trimBraces(trimmed);

            char[] tokens = trimmed.toCharArray();
            // Reached for whitespace-only text or bare braces, e.g. "()" trims to "".
            if (tokens.length == 0) {
                return false;
            }

            int start = 0;

            boolean digitFounded = false;

            if ((tokens[0] == '+') || (tokens[0] == '-')) {
                start = 1;
            }
            if ((start < tokens.length) && (tokens[start] == '(')) {
                start++;
            }

            int end = tokens.length;
            // Handles a ")" still left after trimBraces, e.g. "((5))" becomes "(5)", which is then
            // scanned as "5".
            if (tokens[(tokens.length - 1)] == ')') {
                end--;
            }

            for (int i = start; i < end; i++) {
                if ((tokens[i] >= '0') && (tokens[i] <= '9')) {
                    digitFounded = true;
                } else {
                    if ((tokens[i] != ',') && (tokens[i] != '.') && (tokens[i] != 160)) {
                        return false;
                    }
                }
            }
            return digitFounded;
        }
        return false;
    }

    /**
     * Skips an optional "(", then a sign, then another "(", so "(-5", "-(5" and "+5" all start at
     * the first digit. Index 0 is read unchecked, so chars must be non-empty, which findEndOffset
     * ensures.
     */
    private static int getNumberStart(char[] chars) {
        int start = 0;
        if (chars[start] == OPEN_BRACES.charAt(0)) {
            start++;
        }

        if ((start < chars.length) && ((chars[start] == '+') || (chars[start] == '-'))) {
            start++;
        }

        if ((start < chars.length) && (chars[start] == OPEN_BRACES.charAt(0))) {
            start++;
        }

        return start;
    }

    /**
     * Removes at most one leading "(" and one trailing ")" independently, so unbalanced "(5" also
     * loses its brace. The result is trimmed again, so "( 5 )" becomes "5".
     */
    private static String trimBraces(String text) {
        text = StringUtils.trim(text);
        if (text.startsWith(OPEN_BRACES)) {
            text = text.substring(1);
        }
        if (text.endsWith(CLOSED_BRACES)) {
            text = text.substring(0, text.length() - 1);
        }
        text = StringUtils.trim(text);
        return text;
    }

}
