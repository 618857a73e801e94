/*
 * Recognizes dates, times and combined date-times built from digits, the separators '-', '/' and
 * '.', colons and spaces, with an optional AM, PM or UTC suffix. isDateTime, isDate and isTime
 * each count characters in one pass. In prefix mode they stop at the first other character and
 * return how many characters were read; in full-check mode any other character rejects the text.
 * findEndRange tries date-time, date, then time and adds a suffix, while getTokenTypes cuts a
 * suffix and requires a full match.
 */
package org.brarimex.tm3.leveragesupport.tokenizer.stream;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DateTokenStream implements TokenStream {

    public static final String NAME = "DATETIME";

    /**
     * Filled once in the static block; the three separators are treated alike, so "12.05.2020" and
     * "12/05/2020" both count.
     */
    private static final List<Character> DATE_SEPARATORS = new ArrayList<>();
    private static final List<String> DATE_SUFFIXES = List.of("AM", "PM", "UTC");

    private static final char DOT = '.';

    private static final char MINUS = '-';

    private static final char TWO_DOTS = ':';

    static {
        DATE_SEPARATORS.add(MINUS);
        DATE_SEPARATORS.add('/');
        DATE_SEPARATORS.add(DOT);
    }

    @Override
    public int findEndRange(final String text) {
        // Tokens never begin with whitespace; the text must not be empty, which holds for the
        // suffixes that TokenRangeHandler passes in.
        if (isSpace(text.charAt(0))) {
            return -1;
        }
        // Each check returns -1 for the others' shapes; for "12/05/2020 10:30", isDate reaches ':'
        // with 10 digits and fails, so only isDateTime yields a length.
        int end = isDateTime(text.toCharArray(), false);
        if (end < 0) {
            end = isDate(text.toCharArray(), false);
        }
        if (end < 0) {
            end = isTime(text.toCharArray(), false);
        }

        if (end > 0) {
            // found!
            final int result = end + getDateSuffixEnd(text, end);
            // A match can end in a counted space: for "10:30 ok", isTime returns 6, no suffix
            // follows, and dropping the space gives 5, which covers "10:30".
            if (isSpace(text.charAt(result - 1))) {
                return result - 1;
            } else {
                return result;
            }
        } else {
            return -1;
        }
    }

    @Override
    public String getTokenName() {
        return NAME;
    }

    @Override
    public List<String> getTokenTypes(String text) {
        text = StringUtils.trim(text);
        // remove suffix
        text = cutSuffix(text);
        final char[] chars = text.toCharArray();
        // The suffix and outer spaces are already gone, so full-check mode rejects any letter that
        // is left, such as the lower-case suffix in "10:30 pm".
        if (isTime(chars, true) > 0 || isDate(chars, true) > 0 || isDateTime(chars, true) > 0) {
            return List.of(NAME);
        }

        return List.of();
    }

    /**
     * Removes only the first matching suffix of AM, PM and UTC, matched by case, whether or not a
     * space precedes it, then trims the text.
     */
    private String cutSuffix(String text) {
        for (final String s : DATE_SUFFIXES) {
            if (text.endsWith(s)) {
                text = text.substring(0, text.length() - s.length());
                break;
            }
        }
        return StringUtils.trim(text);
    }

    /**
     * Returns the length of an AM, PM or UTC suffix that starts at dateEnd, plus one if a single
     * whitespace character comes first, or 0; two-letter suffixes are tried before UTC.
     */
    private int getDateSuffixEnd(final String text, final int dateEnd) {
        int spaceCount = 0;
        if (dateEnd < text.length() && isSpace(text.charAt(dateEnd))) {
            spaceCount = 1;
        }
        if (text.length() >= dateEnd + 2 + spaceCount) {
            final String sub = text.substring(dateEnd + spaceCount, spaceCount + dateEnd + 2);
            if (DATE_SUFFIXES.contains(sub)) {
                return 2 + spaceCount;
            }
        }
        if (text.length() >= dateEnd + spaceCount + 3) {
            final String sub = text.substring(dateEnd + spaceCount, dateEnd + 3 + spaceCount);
            if (DATE_SUFFIXES.contains(sub)) {
                return 3 + spaceCount;
            }
        }
        return 0;
    }

    /**
     * Needs exactly two separators and 1 to 8 digits, with a digit before the first separator;
     * spaces are counted as read. "12.05.2020" gives 10, while "12.05" and "-12.05.20" give -1.
     */
    private int isDate(final char[] chars, final boolean fullCheck) {

        int digitCount = 0;
        int sepCount = 0;
        int charCount = 0;
        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];
            if (isSpace(c)) {
                // ignore spaces
                charCount++;
            } else if (DATE_SEPARATORS.contains(c)) {
                sepCount++;
                if (digitCount == 0) {
                    // separator before any digit
                    return -1;
                }
                charCount++;
            } else if (Character.isDigit(c)) {
                charCount++;
                digitCount++;
            } else {
                if (fullCheck) {
                    return -1;
                } else {
                    // Prefix mode returns how far the scan got before the foreign character,
                    // including any spaces read.
                    if (sepCount == 2 && digitCount > 0 && digitCount <= 8) {
                        return charCount;
                    } else {
                        return -1;
                    }
                }
            }
        }
        if (sepCount == 2 && digitCount > 0 && digitCount <= 8) {
            return charCount;
        }
        return -1;
    }

    private int isDateTime(final char[] chars, final boolean fullcheck) {
        // d(m)(m)/d(d)(d)(d)(d) ((h)(h):(m)(m)(:(u)(u) PM))

        int digitCount = 0;
        // A colon is accepted only after exactly two date separators, and a date separator after a
        // colon rejects the text. 10 to 14 digits are needed, so "12/05/2020 10:30" with 12 passes
        // and "1/5/20 1:30" with 7 fails.
        int dateSepCount = 0;
        boolean timeSepFounded = false;
        // charCount counts every character read, and findEndRange drops a trailing space:
        // "12/05/2020 10:30 x" gives 17, trimmed to 16, covering "12/05/2020 10:30".
        int charCount = 0;
        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];
            if (isSpace(c)) {
                // ignore spaces
                charCount++;
            } else if (c == TWO_DOTS) {
                // no more date separator
                timeSepFounded = true;
                if (dateSepCount != 2) {
                    return -1;
                }
                charCount++;

            } else if (DATE_SEPARATORS.contains(c)) {

                if (!timeSepFounded) {
                    dateSepCount++;
                } else {
                    return -1;
                }
                charCount++;
            } else if (Character.isDigit(c)) {
                charCount++;
                digitCount++;
            } else {
                if (fullcheck) {
                    return -1;
                } else {
                    if (timeSepFounded && dateSepCount == 2 && digitCount > 9 && digitCount <= 14) {
                        return charCount;
                    } else {
                        return -1;
                    }
                }
            }
        }

        if (timeSepFounded && dateSepCount == 2 && digitCount > 9 && digitCount <= 14) {
            return charCount;
        }
        return -1;
    }

    private boolean isSpace(final char c) {
        // Treats Unicode space separators, Java whitespace and the no-break space (160) as spaces.
        return Character.isSpaceChar(c) || Character.isWhitespace(c) || c == 160;
    }

    private int isTime(final char[] chars, final boolean fullcheck) {
        // hh:mm or hh:mm:ss or hh:mm PM

        int digitCount = 0;
        int charCount = 0;
        boolean separatorFounded = false;
        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];
            if (isSpace(c)) {
                charCount++;
            } else if (c == TWO_DOTS) {
                separatorFounded = true;
                // A colon needs an even, non-zero digit count so far, so "01:30" and "01:30:45"
                // pass and "1:30" fails; at most 6 digits are allowed in total.
                if (digitCount == 0 || digitCount % 2 != 0) {
                    return -1;
                }
                charCount++;
            } else if (Character.isDigit(c)) {
                charCount++;
                digitCount++;
            } else {
                if (fullcheck) {
                    return -1;
                } else {
                    if (separatorFounded && digitCount > 0 && digitCount <= 6) {
                        return charCount;
                    } else {
                        return -1;
                    }
                }
            }
        }
        if (separatorFounded && digitCount > 0 && digitCount <= 6) {
            return charCount;
        }
        return -1;
    }
}
