package org.brarimex.tm3.segmenter.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.abbreviations.Abbreviations;
import org.brarimex.foundation3.abbreviations.Followers;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.tm3.breakiterator.MyBreakIterator;
import org.brarimex.tm3.breakiterator.TradosSentenceBreakIterator;
import org.brarimex.tm3.segmenter.SegmenterStrategy;

/**
 * Segmenter strategy following the Trados segmentation rules. It must be used
 * with a {@link TradosSentenceBreakIterator}.
 * <dl>
 * <dt>Rule 1: when disabled, a segment ending with a digit followed by an
 * ending sentence punctuation is joined with the following segment.
 * <dt>Rule 2: when disabled, a segment with NO trailing white space character
 * is joined with the following segment. It is always enabled for Japanese and
 * Chinese, unless automatic configuration is prohibited.
 * <dt>Rule 3: when disabled, a following segment starting with a lowercase
 * character is joined with the current segment. It is always enabled for
 * Korean and Arabic, unless automatic configuration is prohibited.
 * </dl>
 */
public class SegmenterStrategyTrados implements SegmenterStrategy, Configurable {
    private final static Pattern LETTER_NUMBER_REGEX = Pattern.compile("\\p{L}|\\p{N}");
    private final static char NBSP = '\u00A0';

    private final static Log logger = LogFactory.getLog(SegmenterStrategyTrados.class);

    /** Check to see if this begins with a lowercase char. */
    private final static Pattern re_leadingLowerCase = Pattern
            .compile("^[^\\p{L}]*?" + "[\\p{L}&&[^\\p{Lu}]]" + "");

    private final static Pattern re_leadingPunctuation = Pattern.compile("^[\u2019\u201D'\")]\\s+",
            Pattern.DOTALL);

    private final static Pattern re_leadingPunctuationCJK = Pattern.compile("^[\u2019\u201D'\")]", Pattern.DOTALL);

    /**
     * Matches trailing runs of capital letter plus dot, e.g. "U.S. ".
     */
    private final static Pattern re_trailingAcronymChars = Pattern.compile("\\b(\\p{Lu}\\.)+\\s*$", Pattern.DOTALL);

    private final static Pattern re_trailingColon = Pattern.compile(":(\\s|\u00A0)*$", Pattern.DOTALL);

    /**
     * Empty until setConfiguration runs, so no acronym joining happens before that.
     */
    private List<Pattern> _acronymPatterns = new ArrayList<>();

    private boolean alwaysBreakOnColon = false;

    private boolean breakOnNbsp = false;

    private char[] esps;

    private int i_current = 0;

    private int i_start = 0;

    private MyBreakIterator iterator;

    private Locale locale;

    private Pattern re_abbreviations = null;

    private Pattern re_breakingFollowers = null;

    private Pattern re_followers = null;

    private Pattern re_trailingDigit;

    private boolean rule1enabled = true;

    private boolean rule2enabled = false;

    // we always enable it for JA and ZH.
    private boolean rule2forciblyEnabled = false;

    private boolean rule3enabled = false;

    private String text;

    private int textLength;

    /**
     * The ja/zh and ko/ar defaults are applied here already, so they hold even if setConfiguration
     * is never called.
     */
    public SegmenterStrategyTrados(Locale locale) {
        this.locale = locale;

        enableRule2ForJaZh();

        enableRule3ForKoAr();
    }

    /**
     * Returns the next segment end. Each pass either joins, by moving to the iterator's next
     * boundary and retesting, or breaks. The first check that decides wins, so order matters. For
     * example, a breaking follower cannot override an earlier quote or parenthesis join.
     */
    @Override
    public int next() {
        i_start = iterator.current();
        i_current = iterator.next();

        while (i_current < textLength && i_current != MyBreakIterator.DONE) {
            String segment = text.substring(i_start, i_current);
            String nextSegment = text.substring(i_current);
            // The single character just before the boundary; the quote check below uses it.
            String esp = text.substring(i_current - 1, i_current);

            if (logger.isDebugEnabled()) {
                logger.debug(i_start + ":" + i_current + " `" + segment + "'");
            }

            // A segment or remainder with no letter or digit is never split off. For example, a
            // remainder made only of spaces and a closing quote stays attached.
            if (StringUtils.isBlank(segment) || !LETTER_NUMBER_REGEX.matcher(segment).find()
                    || (!LETTER_NUMBER_REGEX.matcher(nextSegment).find())) {
                // not breaking segment below
                if (logger.isDebugEnabled()) {
                    logger.debug(">> empty current or next segment detected (tab-only?), continuing.");
                }

                i_current = iterator.next();
                continue;
            }

            // Check parentheses, lowercase excluded.
            int closingBrace = getCountOfClosingBrace(nextSegment);
            int openingBrace = getNumberOfOpeningBrace(segment);
            // Joins while the segment has an unclosed "(" and the remainder an unmatched ")". For
            // example, "See (fig. " + "2) and more" gives 1 and 1. The only way through to a
            // possible break is a remainder starting with ")", exactly one of each, and a first
            // letter that is uppercase (or no letter at all).
            if (closingBrace > 0 && openingBrace > 0) {
                Matcher matcher2 = re_leadingLowerCase.matcher(nextSegment);
                // don't skip this sentence when the following condition is met
                if (!(nextSegment.charAt(0) == ')' && closingBrace <= 1 && openingBrace <= 1 && !matcher2.find())) {
                    // not breaking segment below
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> parentheses detected, continuing.");
                    }
                    i_current = iterator.next();
                    continue;
                }
            }

            // check for acronym
            if (isAcronym(segment)) {
                i_current = iterator.next();
                continue;
            }

            // check for quote too, e.g. 'word' word...
            if ((segment.endsWith("'" + esp) && nextSegment.startsWith("'"))
                    || (segment.endsWith("\"" + esp) && nextSegment.startsWith("\""))) {
                // not breaking segment below
                if (logger.isDebugEnabled()) {
                    logger.debug(">> Quoted ESP detected, continuing.");
                }
                i_current = iterator.next();
                continue;
            }

            // The quote may be anywhere in the segment. For example, "'Wait..." followed by "' she
            // said" is kept together.
            if (((segment.lastIndexOf('\'') >= 0) && segment.endsWith("...") && nextSegment.startsWith("'"))
                    || ((segment.lastIndexOf('\"') >= 0) && segment.endsWith("...") && nextSegment.startsWith("\""))) {
                // not breaking segment below
                if (logger.isDebugEnabled()) {
                    logger.debug(">> Quoted ellipsis detected, continuing.");
                }
                i_current = iterator.next();
                continue;
            }

            // Break after a closing quote or parenthesis that follows the
            // ESP, keeping it in the current segment.
            Matcher matcher;
            // Moves the boundary past a closing quote or parenthesis and breaks at once, skipping
            // all later rules. Outside CJK at least one whitespace must follow and is consumed
            // too, e.g. a remainder of "\" Next" moves it by 2. The iterator itself is not
            // advanced to the moved position.
            if (locale.isFarEast()) {
                Matcher matcher1 = re_leadingPunctuationCJK.matcher(nextSegment);
                if (matcher1.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> Following Punctuation CJK check succeeded.");
                    }

                    i_current += matcher1.end(0);
                    break;
                }

            } else {
                matcher = re_leadingPunctuation.matcher(nextSegment);

                if (matcher.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> Following Punctuation check succeeded.");
                    }

                    i_current += matcher.end(0);
                    break;
                }
            }

            // always break on colon.
            if (alwaysBreakOnColon && re_trailingColon.matcher(segment).find()) {
                break;
            }

            // if "segment" ends and "next segment" starts with a dot, we want
            // to keep them together.
            if (segment.endsWith(". ") && nextSegment.startsWith(". ")) {
                i_current = iterator.next();
                continue;
            }

            // if "segment" ends with ". . . ", we want to break the segment.
            if (segment.endsWith(". . . ")) {
                break;
            }

            if (re_breakingFollowers != null) {
                matcher = re_breakingFollowers.matcher(nextSegment);
                if (matcher.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("-- breaking follower hit: " + re_breakingFollowers.pattern());
                    }

                    break;
                }
            }

            // Rule 1 - when disabled, a segment ending with a digit followed
            // by an ESP is joined with the next one
            if (!rule1enabled) {
                // re_trailingDigit is built in setBreakIterator. With "." as an ESP, "Chapter 3. "
                // matches.
                matcher = re_trailingDigit.matcher(segment);
                if (matcher.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> rule 1 not enabled and trailing digit");
                    }

                    i_current = iterator.next();
                    continue;
                }
            }

            // Rule 2 - if the current segment contains:
            // NO trailing whitespace character,
            // it will be joined with the next one
            if (!rule2enabled && !hasTrailingWhite(segment)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(">> rule 2 not enabled and no trailing white");
                }

                i_current = iterator.next();
                continue;
            }

            // Set only for ja/zh when rule 2 was off, and nothing here clears it. It keeps Western
            // text inside Far East text together, joining when the segment ends in a non-Far-East
            // character and the remainder starts with a Western character or a full-width right
            // parenthesis.
            if (rule2forciblyEnabled) {
                // Ja, Zh

                // If the previous segment's last character is not a Far East
                // character and the next segment's first character is a
                // Western character, then skip the sentence.
                if (segment.length() > 0
                        && nextSegment.length() > 0
                        // previous character is not Far East
                        && (!Text.isFarEastChar(segment.charAt(segment.length() - 1)))
                        // next character is not Far East, not a circled
                        // number and not an asterisk (REFERENCE MARK)
                        && ((!Text.isFarEastChar(nextSegment.charAt(0))
                        && (nextSegment.charAt(0) < '\u2460' || nextSegment.charAt(0) > '\u2473')
                        && nextSegment.charAt(0) != '\u203b')
                        // full right parenthesis
                        || nextSegment.charAt(0) == '\uff09')) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("-- rule 2 enabled for FE and Western text, next char=");
                    }

                    i_current = iterator.next();
                    continue;
                }
            }

            if (!rule3enabled) {
                // rule 3 is not enabled, and leading lowercase is found, merge
                // the two segments together.

                Matcher matcher2 = re_leadingLowerCase.matcher(nextSegment);
                if (hasTrailingWhite(segment) && matcher2.find()) {
                    char ch = nextSegment.charAt(matcher2.end() - 1);

                    // Far East and bidi letters of the matching locale don't
                    // count as lowercase.
                    if ((locale.isChinese() && Text.isFarEastChar(ch))
                            || (locale.isJapanese() && Text.isFarEastChar(ch))
                            || (locale.isKorean() && (Text.isKoreanChar(ch) || Text.isFarEastChar(ch)))
                            // Arabic and Hebrew are right-to-left languages
                            || ((locale.isArabic() || locale.isHebrew()) && (Text.isBidiChar(ch)))
                            || (nextSegment.length() > 2 && nextSegment.charAt(0) == '\u203b')) {
                        // expected, not going to be logged.
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(">> rule 3 not enabled and leading lowercase");
                        }

                        i_current = iterator.next();
                        continue;
                    }
                }
            }

            if (re_abbreviations != null) {
                // This could use a little cleanup since we repeat
                // lots of regexp work on our next pass through the loop.
                matcher = re_abbreviations.matcher(segment);
                if (matcher.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> abbreviation hit: " + re_abbreviations.pattern());
                    }

                    i_current = iterator.next();
                    continue;
                }
            }
            // Reached only when no joining rule applied. It breaks unless followers are set, the
            // segment ends in a digit plus an ESP, and the remainder matches a follower, e.g.
            // "page 3. " followed by a follower.
            if (re_followers == null) {
                break;
            }
            matcher = re_trailingDigit.matcher(segment);
            if (!matcher.find()) {
                break;
            }
            matcher = re_followers.matcher(nextSegment);
            if (!matcher.find()) {
                break;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(">> followers hit after trailing digit: " + re_followers.pattern());
            }

            i_current = iterator.next();
        }

        return i_current;
    }

    @Override
    public void setAbbreviations(final Abbreviations abbreviations) {
        re_abbreviations = abbreviations.getRegexp();
    }

    /**
     * Must be called before setText and next(). It also builds re_trailingDigit from the
     * iterator's ESPs, which next() needs when rule 1 is off or followers are set.
     */
    @Override
    public void setBreakIterator(final MyBreakIterator iterator) {
        if (!(iterator instanceof TradosSentenceBreakIterator)) {
            throw new RuntimeException(
                    "SegmenterStrategyTrados must be used with " + "TradosSentenceBreakIterator.");
        }

        this.iterator = iterator;

        esps = ((TradosSentenceBreakIterator) iterator).getEsps();

        compileRegexps();
    }

    @Override
    public void setBreakingFollowers(final Followers followers) {
        re_breakingFollowers = followers.getRegexp();
    }

    /**
     * Each flag defaults to its current value, so flags the constructor enabled for ja, zh, ko and
     * ar stay on unless the configuration turns them off. Unless automatic configuration is
     * prohibited, they are then forced on again.
     */
    @Override
    public void setConfiguration(final Configuration config) {
        rule1enabled = ConfigurationHelper.getBooleanValue(config, "segmenter.strategy.trados.rule1enabled",
                rule1enabled);
        rule2enabled = ConfigurationHelper.getBooleanValue(config, "segmenter.strategy.trados.rule2enabled",
                rule2enabled);
        rule3enabled = ConfigurationHelper.getBooleanValue(config, "segmenter.strategy.trados.rule3enabled",
                rule3enabled);

        alwaysBreakOnColon = ConfigurationHelper.getBooleanValue(config, "segmenter.alwaysBreakOnColon",
                alwaysBreakOnColon);
        breakOnNbsp = ConfigurationHelper.getBooleanValue(config, "segmenter.strategy.trados.breakOnNbsp",
                breakOnNbsp);

        final boolean prohibitAutoConfig = ConfigurationHelper.getBooleanValue(config,
                "segmenter.prohibit.automatic.configuration", false);

        if (!prohibitAutoConfig) {
            enableRule2ForJaZh();

            // for Ko and Ar
            enableRule3ForKoAr();
        }

        setAcronymPatterns(config);
    }

    @Override
    public void setFollowers(final Followers followers) {
        re_followers = followers.getRegexp();
    }

    @Override
    public void setText(final String text) {
        if (logger.isDebugEnabled()) {
            logger.debug("Rule1=" + rule1enabled + " rule2=" + rule2enabled + " rule3=" + rule3enabled);

            logger.debug("Segmenting `" + text + "'");
        }

        iterator.setText(text);
        this.text = text;
        textLength = text.length();
        i_current = 0;
    }

    private void compileRegexps() {
        String espRegexp = getEspRegexp();

        // Matches a digit, one ESP, then only whitespace to the end.
        re_trailingDigit = Pattern.compile(("\\d" + espRegexp + "\\s*$"), Pattern.DOTALL);
    }

    private void enableRule2ForJaZh() {
        String language = locale.getLanguage();

        if (language.equalsIgnoreCase("ja") || language.equalsIgnoreCase("zh")) {
            if (!rule2enabled) {
                rule2forciblyEnabled = true;
            }

            rule2enabled = true;
        }
    }

    private void enableRule3ForKoAr() {
        String language = locale.getLanguage();

        if (language.equalsIgnoreCase("ko") || language.equalsIgnoreCase("ar")) {
            rule3enabled = true;
        }
    }

    /**
     * Counts ")" not cancelled by a later "(". A "(" subtracts only while the count is positive,
     * so "2) and (x)" gives 1 and "(x) y" also gives 1.
     */
    private int getCountOfClosingBrace(String segment) {
        int count = 0;
        if (segment.length() == 0) {
            return count;
        }
        for (int i = 0; i < segment.length(); i++) {
            char ch = segment.charAt(i);
            if (ch == '(' && count > 0) {
                count--;
            }
            if (ch == ')') {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds an alternation of the quoted ESP characters; ESPs "." and "!" give "(\Q.\E|\Q!\E)".
     * An empty ESP array gives "()", which matches the empty string.
     */
    private String getEspRegexp() {
        StringBuffer result = new StringBuffer();

        result.append("(");

        int max = esps.length;

        for (int i = 0; i < max; i++) {
            result.append(Pattern.quote(String.valueOf(esps[i])));

            if (i < max - 1) {
                result.append('|');
            }
        }

        result.append(")");

        return result.toString();
    }

    /**
     * Counts "(" left open: "(a (b) c" gives 1, and ") (" gives 1.
     */
    private int getNumberOfOpeningBrace(String segment) {
        int count = 0;
        if (segment.length() == 0) {
            return count;
        }
        for (int i = 0; i < segment.length(); i++) {
            char ch = segment.charAt(i);
            if (ch == '(') {
                count++;
            } else if (ch == ')' && count > 0) {
                count--;
            }
        }
        return count;
    }

    private boolean hasTrailingWhite(String segment) {
        if (segment.length() == 0) {
            return false;
        }
        int offset = segment.length() - 1;
        char curChar = segment.charAt(offset);
        char lastChar = curChar;

        if (Character.isSpace(curChar) || (breakOnNbsp && curChar == SegmenterStrategyTrados.NBSP)) {
            return true;
        } else {
            while (offset > 0 && (Character.isSpace(curChar) || curChar == SegmenterStrategyTrados.NBSP)) {
                lastChar = curChar;
                --offset;
                curChar = segment.charAt(offset);
            }
            return (Character.isSpace(lastChar) || (breakOnNbsp && curChar == SegmenterStrategyTrados.NBSP));
        }
    }

    private boolean isAcronym(String segment) {
        for (Pattern pattern : _acronymPatterns) {
            Matcher matcher = pattern.matcher(segment);
            if (matcher.find()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(">> Acronym detected, continuing.");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * If the key is absent, only re_trailingAcronymChars is used. A present but empty list, or one
     * holding only empty strings, disables acronym joining. An invalid pattern throws
     * PatternSyntaxException here.
     */
    private void setAcronymPatterns(Configuration config) {

        List<String> patterns = ConfigurationHelper.getStringList(config, "segmenter.strategy.trados.acronym.regex",
                null);

        _acronymPatterns.clear();

        if (Objects.isNull(patterns)) {
            _acronymPatterns.add(re_trailingAcronymChars);
        } else {
            for (String p : patterns) {
                if (StringUtils.isNotEmpty(p)) {
                    _acronymPatterns.add(Pattern.compile(p));
                }
            }
        }
    }
}
