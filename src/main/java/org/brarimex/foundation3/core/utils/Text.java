package org.brarimex.foundation3.core.utils;

import java.util.regex.Pattern;

/**
 * Character classes and small text helpers used by segmenters, word counters and checks.
 */
public final class Text {

    /**
     * Matches (with find) a text made only of a number: digits with signs, separators, brackets,
     * percent and spaces, e.g. "1,234.50", "(12)", "- 5 %", "12/05/2015", "10:30".
     */
    public static final Pattern WFC_NUMBER = Pattern
            .compile("^[\\s\\p{Z}]*[-+(]*[\\s\\p{Z}]*\\p{Nd}[\\p{Nd}\\s\\p{Z}.,:/%()+\\-]*$");

    private Text() {
    }

    /** True for null, empty or whitespace-only text (the no-break space is not whitespace here). */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whitespace or any Unicode space, including the no-break spaces. */
    public static boolean isBlankOrNbsp(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /**
     * Chinese and Japanese characters: CJK ideographs, radicals and symbols, kana, bopomofo,
     * compatibility and full/half-width forms. Hangul is not included (see isKoreanChar).
     */
    public static boolean isFarEastChar(char ch) {
        return (ch >= 0x2E80 && ch <= 0x9FFF && !(ch >= 0x3130 && ch <= 0x318F))
                || (ch >= 0xF900 && ch <= 0xFAFF) || (ch >= 0xFE30 && ch <= 0xFE4F)
                || (ch >= 0xFF00 && ch <= 0xFF9F) || (ch >= 0xFFE0 && ch <= 0xFFEF);
    }

    /** Hangul syllables and jamo. */
    public static boolean isKoreanChar(char ch) {
        return Character.UnicodeScript.of(ch) == Character.UnicodeScript.HANGUL;
    }

    /** Right-to-left letters (Hebrew, Arabic, ...). */
    public static boolean isBidiChar(char ch) {
        byte dir = Character.getDirectionality(ch);
        return dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /** True when the text holds no far-east character (also for null). */
    public static boolean isNotFarEastString(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (isFarEastChar(text.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when the whole text is a number as defined by WFC_NUMBER. */
    public static boolean isNumeric(String text) {
        return text != null && WFC_NUMBER.matcher(text).find();
    }

    public static boolean isPunctuation(char ch) {
        switch (Character.getType(ch)) {
        case Character.CONNECTOR_PUNCTUATION:
        case Character.DASH_PUNCTUATION:
        case Character.START_PUNCTUATION:
        case Character.END_PUNCTUATION:
        case Character.INITIAL_QUOTE_PUNCTUATION:
        case Character.FINAL_QUOTE_PUNCTUATION:
        case Character.OTHER_PUNCTUATION:
            return true;
        default:
            return false;
        }
    }

    /** Replaces every run of whitespace and no-break spaces by one space; null stays null. */
    public static String normalizeWhiteSpaces(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean inSpace = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (isBlankOrNbsp(ch)) {
                if (!inSpace) {
                    sb.append(' ');
                }
                inSpace = true;
            } else {
                sb.append(ch);
                inSpace = false;
            }
        }
        return sb.toString();
    }
}
