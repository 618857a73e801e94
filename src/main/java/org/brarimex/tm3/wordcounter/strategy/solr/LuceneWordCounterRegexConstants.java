package org.brarimex.tm3.wordcounter.strategy.solr;

import java.util.regex.Pattern;

/**
 * This class provides useful regexp used to implement the word count algorithms
 * on the basis of the TokenizerFactory and Tokens.
 */
public class LuceneWordCounterRegexConstants {

    /**
     * Decimal 92 (backslash).
     */
    public static final String BACKSLASH = "\\";

    /**
     * Two back slash is used to repair a matched group (such as the one used in
     * regular expression) to allow it be be inserted correctly into the
     * replacement string.
     */
    public static final String BACKSLASH_BACKSLASH = "\\\\";

    /**
     * Decimal 32.
     */
    public static final String SPACE = " ";

    /**
     * Decimal 160 (NBSP).
     */
    public static final String NBSP = String.valueOf('\u00A0');

    /**
     * Decimal 187 (right angle double quotation marks).
     */
    public static final String RIGHT_QUOTATION = String.valueOf('\u00BB'); // Literal

    /**
     * Decimal 171 (left angle double quotation marks).
     */
    public static final String LEFT_QUOTATION = String.valueOf('\u00AB'); // Literal

    /**
     * Decimal 36.
     */
    public static final String DOLLAR_SIGN = "$";

    /**
     * Decimal 92 and 36.
     */
    public static final String BACKSLASH_DOLLAR_SIGN = "\\$";

    /**
     * Decimal 191 (inverted question mark).
     */
    public static final String INVERTED_QUESTIONMARK = String.valueOf('\u00BF'); // Literal questionmark (inverted)

    /**
     * Characters treated as special (non-word) characters, escaped for use in
     * a regex character class.
     */
    public static final String SPECIAL_CHARS = new String("'<>=:;#!/&\"\\?\\+\\*\\(\\)\\{\\}\\[\\]"
            + LEFT_QUOTATION + RIGHT_QUOTATION + INVERTED_QUESTIONMARK);

    /**
     * A space is padded between a special character and a word.
     */
    public static final Pattern SPACE_SPECIAL_CHAR = Pattern.compile("[\\s+|" + NBSP + "+][" + SPECIAL_CHARS + "]+");

    /**
     * A space is padded between a word and a special character.
     */
    public static final Pattern SPECIAL_CHAR_SPACE = Pattern.compile("[" + SPECIAL_CHARS + "]+[\\s+|" + NBSP + "+]");

    /**
     * NBSP occurs at start of word ":NBSP:apple" : remove NBSP at start.
     */
    public static final Pattern START_NBSP = Pattern.compile("^[" + NBSP + "]+");

    /**
     * NBSP occurs at end of word "apple:NBSP" : remove it.
     */
    public static final Pattern NBSP_END = Pattern.compile("[" + NBSP + "]+$");

    /**
     * NBSP occurs between digits and symbols (e.g. 20,000:NBSP:USD
     * $619924:NBSP;) : must have a space before and after the NBSP When a set
     * of three parts ($group1 [in $0 or $1], NBSP [$1 or $2], $group3[$2 or
     * $3]) are discovered then the NBSP will be replaced by the literal space
     * character.
     */
    public static final Pattern DIGIT_NBSP_NONDIGIT = Pattern.compile("(\\d)([" + NBSP + "]+)([^\\d\\.,])");

    /**
     * NBSP occurs between digits and symbols (e.g. USD
     * $:NBSP;619920.00 Master) : must have a space before and after the NBSP
     * When a set of three parts ($group1 [in $0 or $1], NBSP [$1 or $2],
     * $group3[$2 or $3]) are discovered then the NBSP will be replaced by the
     * literal space character.
     */
    public static final Pattern NONDIGIT_NBSP_DIGIT = Pattern.compile("([^\\d])([" + NBSP + "]+)(\\d)");

    /**
     * NBSP occurs between two non-digit characters : must have a space before
     * and after the NBSP When a set of three parts ($group1 [in $0 or $1],
     * NBSP [$1 or $2], $group3[$2 or $3]) are discovered then the NBSP will be
     * replaced by the literal space character.
     */
    public static final Pattern NONDIGIT_NBSP_NONDIGIT = Pattern.compile("([^\\d])([" + NBSP + "]+)()(?=[^\\d])");

    /**
     * period at beginning of text (e.g. .Website) comma at beginning of text
     * (e.g. ,Website) output copy and strip the period or comma.
     */
    public static final Pattern START_DOT_COMMA = Pattern.compile("^([\\.|,]+)");

    /**
     * dot at end of text (e.g. Website.) comma at end of text (e.g. Website,).
     */
    public static final Pattern DOT_COMMA_END = Pattern.compile("([\\.|,]+)$");

    /**
     * If there are any whitespace or special character in the word then it
     * should be stripped off.
     */
    public static final Pattern SKIP_SINGLE_CHAR_CHECK = Pattern.compile("[\\s" + SPECIAL_CHARS + NBSP + "\\.,\\-@]+");
}
