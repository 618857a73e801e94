package org.brarimex.tm3.wordcounter.strategy.solr;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.analyzer.TokenExtractor;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;

/**
 * Counts the words of a segment's text: entities, special chars and NBSPs are normalised, the text
 * is split on whitespace, and tokens made only of non-word chars are dropped.
 */
public class LuceneWordCounter {

    private static final Log _logger = LogFactory.getLog(LuceneWordCounter.class);

    // Data members
    private List<String> _htmlEntites;

    private Locale locale;

    // *********************************************************************
    // Constructor
    // *********************************************************************

    public LuceneWordCounter(Locale locale) {
        this.locale = locale;
    }

    // *********************************************************************
    // Counting data methods
    // *********************************************************************

    /**
     * Takes the text and it returns the words found in the text using the
     * default Lucene word counter TAKE NOTE: this is the word count from the
     * segment not the tm match
     *
     * @param text
     * @return int
     */
    public int calculateWordCount(String text) {
        try {
            // Order matters: entity removal lowercases the text and inserts spaces that the
            // special-char patterns then match. NBSP handling runs last because those patterns
            // also match an NBSP next to a special char.
            text = removeHtmlEntities(text);
            text = removeSpecialChars(text);
            text = removeNonBreakingSpaces(text);
            // WhitespaceTokenizer is used since we need the 'special symbols'
            // text to be included as a word
            TokenExtractor extractor = LuceneAnalyzerBuilder.newDefaultTokenExtractor(locale,
                    new TokenStreamType[] { TokenStreamType.WHITESPACE });
            List<String> tokens = extractor.tokensFromAnalysis(text);
            // Text that yields no tokens, such as empty or all-whitespace text, counts 0.
            if (tokens.size() == 0) {
                return 0;
            }
            int skippedCount = countSkippableTokens(tokens);
            // For example, tokens ["hello", "--", "e-mail"]: "--" strips to empty and is skipped,
            // "e-mail" strips to "email" and stays, giving 2.
            return tokens.size() - skippedCount;
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    // *********************************************************************
    // Internal methods
    // *********************************************************************

    private List<String> getHtmlEntites() {
        return _htmlEntites;
    }

    // *********************************************************************
    // Getters/Setters
    // *********************************************************************

    public void setHtmlEntites(List<String> htmlEntites) {
        // The list is kept as given, and null turns entity removal off. Each entry is used as a
        // regular expression.
        _htmlEntites = htmlEntites;
    }

    // *********************************************************************
    // Private methods
    // *********************************************************************

    /**
     * Utility method for a regular expression made of three groups (eg
     * "(x)(nbsp)(y)"). Returns the new group two string wrapped with the
     * groups 1 and 3 matches.
     *
     * @param matcher
     * @param newGroup2Str
     * @return
     */
    private String getGroup2Replacement(Matcher matcher, String newGroup2Str) {
        StringBuffer replacement = new StringBuffer();
        // appendReplacement treats '$' and '\' specially, so a captured group of either must be
        // escaped before it is put back. newGroup2Str is not escaped and must contain neither.
        String firstGroup = repairStringWithDollarOrBackslash(matcher.group(1));
        String thirdGroup = repairStringWithDollarOrBackslash(matcher.group(3));
        replacement.append(firstGroup);
        replacement.append(newGroup2Str);
        replacement.append(thirdGroup);
        return replacement.toString();
    }

    /**
     * Remove the html entities, the html entities are replaced by a blank
     *
     * @param text
     * @return String
     */
    private String removeHtmlEntities(String text) {
        List<String> htmlEntities = getHtmlEntites();
        if (htmlEntities == null) {
            return text;
        }
        // Lowercasing happens only when an entity list is set. Entries are matched against the
        // lowercased text, so an entry with uppercase letters cannot match literally.
        text = text.toLowerCase();
        for (String entity : htmlEntities) {
            text = text.replaceAll(entity, LuceneWordCounterRegexConstants.SPACE);
        }
        return text;
    }

    /**
     * process non breaking spaces
     */
    private String removeNonBreakingSpaces(String text) {
        // setup a pattern to handle NBSP when it occurs at the start or end of
        // a word (i.e remove)

        // nbsp occurs at start of word ":nbsp:apple" : remove it
        text = replaceAllMatches(text, LuceneWordCounterRegexConstants.START_NBSP, "");

        // nbsp occurs at end of word "apple:nbsp" : remove it
        text = replaceAllMatches(text, LuceneWordCounterRegexConstants.NBSP_END, "");

        // nbsp occurs between digits and symbols (e.g. 20,000:nbsp: USD
        // $61924:nbsp;) : must have a space before and after the NBSP
        text = replaceGroup2Matches(text, LuceneWordCounterRegexConstants.DIGIT_NBSP_NONDIGIT,
                LuceneWordCounterRegexConstants.SPACE);

        // nbsp occurs between digits and symbols (e.g. USD $:nbsp;619920.00
        // Master) : must have a space before and after the NBSP
        text = replaceGroup2Matches(text, LuceneWordCounterRegexConstants.NONDIGIT_NBSP_DIGIT,
                LuceneWordCounterRegexConstants.SPACE);

        text = replaceGroup2Matches(text, LuceneWordCounterRegexConstants.NONDIGIT_NBSP_NONDIGIT,
                LuceneWordCounterRegexConstants.SPACE);

        return text;
    }

    /**
     * Counts the tokens to skip, i.e. the tokens made only of non-word
     * characters.
     *
     * @param tokens
     * @return int
     */
    private int countSkippableTokens(List<String> tokens) {
        int skippedCount = Integer.valueOf(0);
        for (String token : tokens) {
            Matcher toSkip = LuceneWordCounterRegexConstants.SKIP_SINGLE_CHAR_CHECK.matcher(token);
            // found is reused: after every run of whitespace, special chars, NBSP, '.', ',', '-'
            // and '@' is stripped, it becomes true only when nothing is left.
            boolean found = toSkip.find();
            String repaired = null;
            if (found) {
                // we found a non-word-char (or it's combination) so we have to
                // remove it from the words
                StringBuffer buffer = new StringBuffer();

                do {
                    toSkip.appendReplacement(buffer, "");
                } while (toSkip.find());
                toSkip.appendTail(buffer);
                repaired = buffer.toString();

                // recalculate the non-word-char check on repaired string
                found = StringUtils.isEmpty(repaired);
            }

            if (found) {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("DEBUG-WC:" + token);
                }
                skippedCount++;

            } else {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("DEBUG-SKIP:" + token);
                }
            }
        }
        return skippedCount;
    }

    /**
     * Removes the special chars from the text, the chars that are considered
     * special are replaced by blanks
     *
     * @param text
     * @return String
     */
    private String removeSpecialChars(String text) {
        // Step 1 - Text contains strings that match a special character padded
        // with a space or a space padded with a special character
        text = replaceAllMatches(text, LuceneWordCounterRegexConstants.SPACE_SPECIAL_CHAR, LuceneWordCounterRegexConstants.SPACE);

        text = replaceAllMatches(text, LuceneWordCounterRegexConstants.SPECIAL_CHAR_SPACE, LuceneWordCounterRegexConstants.SPACE);

        // Step 2 - Remove non-word characters at the start/end of sentence
        // which can end up in the token
        // process start of sentence and remove non word characters at beginning
        // of text
        text = replaceAllMatches(text, LuceneWordCounterRegexConstants.START_DOT_COMMA, "");

        // process end of sentence and remove non word characters at end of text
        text = replaceAllMatches(text, LuceneWordCounterRegexConstants.DOT_COMMA_END, "");

        // The step 2 patterns use ^ and $ without MULTILINE, so only a dot or comma run at the
        // very start or end of the whole text is removed, not one at each sentence.
        return text;
    }

    /**
     * Replaces all instances of 'regexPattern' in 'text' with 'replacement'
     * assumes that the regexPattern contains 3 groups such as '(x)(y)(z)' such
     * that when using the replacement String, the replacement String should
     * only be considered with respect to the second group of the matching
     * regex; groups 1 and 3 keep their matched values.
     *
     * @param text
     * @param regexPattern
     * @param replacement
     * @return
     */
    private String replaceGroup2Matches(String text, Pattern regexPattern, String replacement) {
        // it is assumed that the 'replacement' String should only be considered
        // with respect to the second group of the matching regex
        return replaceMatches(text, regexPattern, replacement, true);
    }

    /**
     * Replaces all instances of 'regexPattern' in 'text' with 'replacement'
     * WITHOUT doing separate group handling.
     *
     * @param text
     * @param regexPattern
     * @param replacement
     * @return
     */
    private String replaceAllMatches(String text, Pattern regexPattern, String replacement) {
        return replaceMatches(text, regexPattern, replacement, false);
    }

    /**
     * Allows replacing all instances of 'regexPattern' in 'text' with
     * 'replacement' also requires a parameter if the patern has 3 groups, in
     * which case the replacement overrides only the second group.
     *
     * @param text
     * @param regexPattern
     * @param replacement
     * @param patternHas3Groups
     * @return
     */
    private String replaceMatches(String text, Pattern regexPattern, String replacement, boolean patternHas3Groups) {
        Matcher patternMatcher = regexPattern.matcher(text);
        boolean found = patternMatcher.find();
        // With no match, the input string itself is returned.
        if (found) {
            StringBuffer buffer = new StringBuffer();

            do {
                // The replacement passes through appendReplacement, so it must not contain an
                // unescaped '$' or '\'; the callers pass a space or an empty string.
                String replaceStr = patternHas3Groups ? getGroup2Replacement(patternMatcher, replacement) : replacement;
                patternMatcher.appendReplacement(buffer, replaceStr);
            } while (patternMatcher.find());
            patternMatcher.appendTail(buffer);
            return buffer.toString();
        }
        return text;
    }

    private String repairStringWithDollarOrBackslash(String forRepair) {
        // Only a string that is exactly "$" or "\" is escaped. This covers the groups used here,
        // since groups 1 and 3 of the NBSP patterns each match one char.
        if (forRepair.equals(LuceneWordCounterRegexConstants.DOLLAR_SIGN)) {
            return LuceneWordCounterRegexConstants.BACKSLASH_DOLLAR_SIGN;
        } else if (forRepair.equals(LuceneWordCounterRegexConstants.BACKSLASH)) {
            return LuceneWordCounterRegexConstants.BACKSLASH_BACKSLASH;

        }
        return forRepair;
    }
}
