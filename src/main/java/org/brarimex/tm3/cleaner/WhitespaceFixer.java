/*
 * Adjusts the whitespace after the target's final punctuation mark, before any trailing tags, to
 * fit the source. extractTrailingWhitespace reads the source's last punctuation and the whitespace
 * after it. After full-width source punctuation the target gets one space more than the source.
 * When the source has no trailing whitespace, the target's is deleted. Otherwise the target is
 * padded up to the source's count. The padding rules only add spaces.
 */
package org.brarimex.tm3.cleaner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Given the source and target string, analyse / munge the target string s.t.
 * the trailing whitespace matches the source string.
 */
public class WhitespaceFixer {
    private static final String s_fe = "\u3001\u3002\uff01\uff0c\uff0e\uff1a\uff1b";
    /**
     * Applied to the source: a punctuation char, then whitespace, then only tag pairs or
     * single-letter closing tags up to the end; DOTALL lets these span lines.
     */
    private static Pattern s_trailingWhitespace = Pattern.compile(
            "([\u3001\u3002\uff01\uff0c\uff0e\uff1a\uff1b.,;!?'\"])" + "(\\s*)"
            + "(<[^>]*?>.*?</[^>]*?>|</[^>]>)*$",
            Pattern.DOTALL);
    private static final Pattern s_trailingWhitespace2 = Pattern.compile(
            "([\u3001\u3002\uff01\uff0c\uff0e\uff1a\uff1b.,;!?'\"])" + "(\\s*)"
            + "(<[^>]*?>.*?</[^>]*?>|</[^>]>)*$",
            Pattern.DOTALL);

    public static String fixWhitespace(String source, String target) {
        if (StringUtils.isEmpty(target)) {
            return target;
        }

        Matcher matcher;

        StringBuffer trailingWhite = new StringBuffer();
        char sourcePunctuation = extractTrailingWhitespace(source,
                trailingWhite);

        if (isFEPunctuation(sourcePunctuation)) {
            matcher = s_trailingWhitespace2.matcher(target);
            if (matcher.find()) {
                String white = matcher.group(2);

                // source ends with FE (full-width) punctuation: pad the target
                // to one space more than the source's trailing whitespace
                StringBuffer sb = new StringBuffer(target);

                // Example: the source ends in 。 with no whitespace and target "End." has none, so
                // one space is inserted, giving "End. ". A target with more spaces is left
                // unchanged, and a non-matching target falls through to the rules below.
                if (trailingWhite.length() + 1 != white.length()) {
                    int i = (trailingWhite.length() + 1) - white.length();
                    while (i > 0) {
                        sb.insert(matcher.end(2), " ");
                        i--;
                    }
                }
                return sb.toString();
            }
        }

        // Also reached when the source has no matching punctuation, since the helper then leaves
        // the buffer empty. Example: target "Fertig.  </b>" loses both spaces at group 2's start,
        // giving "Fertig.</b>".
        if (trailingWhite.length() == 0) {
            matcher = s_trailingWhitespace2.matcher(target);
            if (matcher.find()) {
                String white = matcher.group(2);
                StringBuffer sb = new StringBuffer(target);

                if (trailingWhite.length() != white.length()) {
                    int i = white.length() - trailingWhite.length();
                    while (i > 0) {
                        sb.deleteCharAt(matcher.start(2));
                        i--;
                    }
                    return sb.toString();
                }
            }
            return target;
        }

        matcher = s_trailingWhitespace2.matcher(target);
        if (matcher.find()) {
            String white = matcher.group(2);
            StringBuffer sb = new StringBuffer(target);

            // Example: source "Hi.  " and target "Salut." gives "Salut.  "; a target with more
            // spaces keeps them.
            if (trailingWhite.length() != white.length()) {
                int i = trailingWhite.length() - white.length();
                while (i > 0) {
                    sb.insert(matcher.end(2), " ");
                    i--;
                }
                return sb.toString();
            }
        }

        return target;
    }

    private static boolean isFEPunctuation(char ch) {
        return s_fe.indexOf(ch) >= 0;
    }

    /**
     * Returns the source's final punctuation char and appends its trailing whitespace to the
     * buffer. With no match it returns NUL and empties the buffer; NUL is not in the full-width
     * set.
     */
    private static char extractTrailingWhitespace(String tmxSegment,
            StringBuffer trailingWhite) {
        Matcher matcher = s_trailingWhitespace
                .matcher(tmxSegment);

        if (matcher.find()) {
            trailingWhite.append(matcher.group(2));
            return matcher.group(1).charAt(0);
        }
        trailingWhite.setLength(0);
        return '\000';
    }
}
