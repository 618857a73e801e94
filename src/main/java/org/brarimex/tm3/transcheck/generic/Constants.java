/*
 * Shared regular expressions, character sets and lookup maps for translation checks on tagged
 * segment text. The patterns find inline tags such as placeables and non-breaking-space
 * placeholders, and the separator classes describe characters that may split words or numbers.
 * getNumericalMap and getPunctuationMap pick a character-to-character map from the source and
 * target locales. All maps are built once at class load by makeNumericalMap and are unmodifiable.
 */
package org.brarimex.tm3.transcheck.generic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.brarimex.foundation.locale.Locale;

public class Constants {

    //placeable regular expression (what matches a placeable against use need)
    public static final String placeableRegex = "<(bpt|ept|it|ph|g|ut)[^>]*?>(.*?)</(\\1)>|<(bx|ex|it|x|ut)[^>]*?>";

    /**
     * Two alternatives: a paired tag whose closing name must equal the opening one through \1,
     * with its content in group 2, or a standalone tag in group 4. For <g id="1">text</g> group 1
     * is g and group 2 is text; for <x id="2"/> only group 4 is set. Since it and ut are in both
     * lists, the paired form is tried first.
     */
    public static final Pattern placeablePattern = Pattern.compile(placeableRegex,
        Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNIX_LINES);

    /**
     * Matches only a ph tag with attributes in exactly this order, ctype="x-nbsp", a numeric id,
     * then equiv-text, and non-empty text before the closing tag; another order or an extra
     * attribute does not match.
     */
    public static final String nbspRegex = "<ph\\s+ctype=\"x-nbsp\"\\s+id=\"\\d+\"\\s+equiv-text=\"[^\"]*\">[^<]+<\\/ph>";

    public static final Pattern nbspPlaceablePattern = Pattern.compile(
        nbspRegex,
        Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNIX_LINES);

    //placeable with id regular expression (placeable regular expression with additional group for id attribute)
    public static final Pattern placeableIdRegex = Pattern.compile(
        "<(bpt|ept|it|ph|g|ut)[^>]*?(?<!r)id=['\"]([^'\"]*?)['\"][^>]*?>.*?</\\1>|<(bx|ex|it|x|ut)[^>]*?(?<!r)id=['\"]([^'\"]*?)['\"][^>]*?>",
        Pattern.DOTALL);

    // word breaker regular expression (what matches a word break character in our non-Asian (or not same like Arabic and Persian)
    // to use with java.util.regex.Pattern
    public static final String wordBreakerRegex = "\\s+|\\s*(\\{[0-9]+\\}|;|!|,|\\(|\\)|:|\\.)\\s*";

    //constants for regular expression parts to be used with java.util.regex.Pattern
    public static final String wordBoundaryMatcher = "\\b";

    public static final String nonWordBoundaryMatcher = "\\B";

    //constants for different types of separator groups that can be allowed in numerical check
    public static final String separatorsNone = "";
    /**
     * Adds en dash and non-breaking hyphen; the Dash classes below join this set with the
     * punctuation and number-check sets.
     */
    public static final String separatorsDash = "[-\u2013\u2011]"; // hyphen-minus \u002D is already in the set.
    /**
     * Comma, period, apostrophe, any whitespace and the no-break space; one character per match.
     */
    public static final String separatorsPunctuation = "[,.'\\s\u00a0]";
    public static final String separatorsDashPunctuation = "[-\u2013\u2011,.\\s\u00a0']";
    /**
     * Adds the Arabic comma and Arabic decimal separator; unlike separatorsPunctuation, only a
     * literal space stands for whitespace, so tabs and line breaks do not count.
     */
    public static final String separatorsNumberCheck = "[ .,\u00a0'\u060c\u066b]";
    public static final String separatorsDashNumberCheck = "[-\u2013\u2011 .,\u00a0'\u060c\u066b]";

    /**
     * Matches one punctuation or symbol character, including typographic quotes and em dash; the
     * three dots are just the period inside the class.
     */
    public static final String separatorsRepeatedWordsCheck = "[\\.,?!:;...\"\u201c\u201d\u2018\u2019'()\\[\\]{}\u2014\\-\\/\\_\\-&@#\\$%\\^\\*~`\\|\\+=<>\\\\]";

    public static final java.util.regex.Pattern re_separatorsDash = Pattern.compile(separatorsDash);
    public static final java.util.regex.Pattern re_separatorsPunctuation = Pattern.compile(separatorsPunctuation);
    public static final java.util.regex.Pattern re_separatorsDashPunctuation = Pattern.compile(separatorsDashPunctuation);

    /**
     * Sixteen quote marks in one string; the ASCII apostrophe is not among them.
     */
    public static final String quoteCharacters =
            "\"" + //QUOTATION MARK
            "\u00ab" + //LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
            "\u00bb" + //RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
            "\u2018" + //LEFT SINGLE QUOTATION MARK
            "\u2019" + //RIGHT SINGLE QUOTATION MARK
            "\u201a" + //SINGLE LOW-9 QUOTATION MARK
            "\u201b" + //SINGLE HIGH-REVERSED-9 QUOTATION MARK
            "\u201c" + //LEFT DOUBLE QUOTATION MARK
            "\u201d" + //RIGHT DOUBLE QUOTATION MARK
            "\u201e" + //DOUBLE LOW-9 QUOTATION MARK
            "\u201f" + //DOUBLE HIGH-REVERSED-9 QUOTATION MARK
            "\u2039" + //SINGLE LEFT-POINTING ANGLE QUOTATION MARK
            "\u203a" + //SINGLE RIGHT-POINTING ANGLE QUOTATION MARK
            "\u301e" + //DOUBLE PRIME QUOTATION MARK
            "\u301f" + //LOW DOUBLE PRIME QUOTATION MARK
            "\uff02" //FULLWIDTH QUOTATION MARK
            ;

    /**
     * Pairs stored opener then closer, so an even index holds an opener and the next index its
     * closer: index 0 is ( and index 1 is ).
     */
    public static final String bracketCharacters = "()[]{}\uff3b\uff3d\uff5b\uff5d\uff62\uff63";

    public static final String zeroDecimalWithComma = ",00";

    public static final String zeroDecimalWithPeriod = ".00";

    public static final String leftBracket = "[";

    public static final String rightBracket = "]";

    public static final int LANGUAGE_DEFAULT = 0;
    public static final int LANGUAGE_ASIAN = 1;
    public static final int LANGUAGE_ARABIC = 2;

    //Mapping of numbers from one system to another
    public static final Map<String, String> numericalMapWesternWestern = makeNumericalMap(
        "0123456789",
        "0123456789");

    /**
     * Western-to-script maps have ten entries, one per ASCII digit, keyed and valued by
     * single-character strings.
     */
    private static final Map<String, String> numericalMapWesternChinese = makeNumericalMap(
        "0123456789",
        "\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d");

    private static final Map<String, String> numericalMapWesternJapanese = makeNumericalMap(
        "0123456789",
        "\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19");

    private static final Map<String, String> numericalMapWesternArabic = makeNumericalMap(
        "0123456789",
        "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669");

    private static final Map<String, String> numericalMapWesternThai = makeNumericalMap(
        "0123456789",
        "\u0e50\u0e51\u0e52\u0e53\u0e54\u0e55\u0e56\u0e57\u0e58\u0e59");

    /**
     * Reverse maps list the ten script digits followed by the ASCII digits, so both forms map to
     * ASCII: the fourth script digit and "3" both yield "3", giving twenty entries.
     */
    private static final Map<String, String> numericalMapChineseWestern = makeNumericalMap(
        "\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d0123456789",
        "01234567890123456789");

    private static final Map<String, String> numericalMapJapaneseWestern = makeNumericalMap(
        "\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff190123456789",
        "01234567890123456789");

    private static final Map<String, String> numericalMapArabicWestern = makeNumericalMap(
        "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u06690123456789",
        "01234567890123456789");

    private static final Map<String, String> numericalMapThaiWestern = makeNumericalMap(
        "\u0e50\u0e51\u0e52\u0e53\u0e54\u0e55\u0e56\u0e57\u0e58\u0e590123456789",
        "01234567890123456789");

    /**
     * Punctuation maps hold six marks each in one fixed order (period, comma, semicolon, question
     * mark, exclamation mark, colon), so position i in one set matches position i in another.
     */
    private static final Map<String, String> punctuationMapWesternWestern = makeNumericalMap(".,;?!:", ".,;?!:");

    private static final Map<String, String> punctuationMapFEFE = makeNumericalMap(
        "\u3002\u3001\uff1b\uff1f\uff01\uff1a",
        "\u3002\u3001\uff1b\uff1f\uff01\uff1a");

    private static final Map<String, String> punctuationMapArabicArabic = makeNumericalMap(".\u060c\u061b\u061f!:", ".\u060c\u061b\u061f!:");

    private static final Map<String, String> punctuationMapWesternFE = makeNumericalMap(".,;?!:", "\u3002\u3001\uff1b\uff1f\uff01\uff1a");

    private static final Map<String, String> punctuationMapWesternArabic = makeNumericalMap(
        ".,;?!:",
        ".\u060c\u061b\u061f!:");

    private static final Map<String, String> punctuationMapFEWestern = makeNumericalMap("\u3002\u3001\uff1b\uff1f\uff01\uff1a", ".,;?!:");

    private static final Map<String, String> punctuationMapFEArabic = makeNumericalMap(
        "\u3002\u3001\uff1b\uff1f\uff01\uff1a",
        ".\u060c\u061b\u061f!:");

    private static final Map<String, String> punctuationMapArabicWestern = makeNumericalMap(".\u060c\u061b\u061f!:", ".,;?!:");

    private static final Map<String, String> punctuationMapArabicFE = makeNumericalMap(
        ".\u060c\u061b\u061f!:",
        "\u3002\u3001\uff1b\uff1f\uff01\uff1a");

    // Gets numeric map for translating from source to target.
    public static Map<String, String> getNumericalMap(Locale sourceLocale, Locale targetLocale) {
        // A Western source picks by target, testing Chinese, then Japanese, then Arabic or Farsi,
        // then Thai; any other target gets the identity map.
        if (sourceLocale.isWesternLocale()) {
            if (targetLocale.isChinese()) {
                return numericalMapWesternChinese;
            } else if (targetLocale.isJapanese()) {
                return numericalMapWesternJapanese;
            } else if (targetLocale.isArabic() || targetLocale.isFarsi()) {
                return numericalMapWesternArabic;
            } else if (targetLocale.isThai()) {
                return numericalMapWesternThai;
            } else {
                return numericalMapWesternWestern;
            }
        } else if (targetLocale.isWesternLocale()) {
            // A non-Western source gets a reverse map only for a Western target; Chinese to
            // Japanese, for example, falls through to the identity map below.
            if (sourceLocale.isChinese()) {
                return numericalMapChineseWestern;
            } else if (sourceLocale.isJapanese()) {
                return numericalMapJapaneseWestern;
            } else if (sourceLocale.isArabic() || sourceLocale.isFarsi()) {
                return numericalMapArabicWestern;
            } else if (sourceLocale.isThai()) {
                return numericalMapThaiWestern;
            }
        }

        return numericalMapWesternWestern;
    }

    // Gets numeric map for translating punctuation from one source to another.
    public static Map<String, String> getPunctuationMap(Locale sourceLocale, Locale targetLocale) {
        if (sourceLocale.isWesternLocale()) {
            // Korean is grouped with non-Far-East targets, so Western to Korean keeps Western
            // punctuation.
            if (targetLocale.isKorean() || !targetLocale.isFarEast()) {
                if (targetLocale.isArabic() || targetLocale.isFarsi()) {
                    return punctuationMapWesternArabic;
                } else {
                    return punctuationMapWesternWestern;
                }
            } else {
                return punctuationMapWesternFE;
            }
        } else if (sourceLocale.isArabic() || sourceLocale.isFarsi()) {
            // Arabic or Farsi source: Western and Korean targets get Western marks, other Far East
            // targets Far East marks, and the rest, such as Farsi to Arabic, keep Arabic marks.
            if (targetLocale.isWesternLocale() || targetLocale.isKorean()) {
                return punctuationMapArabicWestern;
            } else if (targetLocale.isFarEast()) {
                return punctuationMapArabicFE;
            } else {
                return punctuationMapArabicArabic;
            }
        } else if (sourceLocale.isFarEast()) {
            if (targetLocale.isWesternLocale() || targetLocale.isKorean()) {
                return punctuationMapFEWestern;
            } else if (targetLocale.isArabic() || targetLocale.isFarsi()) {
                return punctuationMapFEArabic;
            } else {
                return punctuationMapFEFE;
            }
        }

        // Source in none of the three groups falls back to Western identity punctuation.
        return punctuationMapWesternWestern;
    }

    // Builds an unmodifiable map from each source character to the target character at the same position
    private static Map<String, String> makeNumericalMap(String srcDigits, String trgDigits) {
        // Sizes are compared as UTF-16 char counts, and every string passed here holds single-char
        // characters. Since all maps are static fields, a mismatch fails while the class loads.
        if (srcDigits.length() != trgDigits.length()) {
            throw new RuntimeException("Programming error, numerical map is not same size!");
        }

        // Insertion order is kept; a repeated source character would keep its last target.
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

        for (int i = 0, max = srcDigits.length(); i < max; ++i) {
            result.put(String.valueOf(srcDigits.charAt(i)), String.valueOf(trgDigits.charAt(i)));
        }

        // Writes through the unmodifiable wrapper throw, so no caller can alter the shared static
        // maps.
        return MapUtils.unmodifiableMap(result);
    }
}
