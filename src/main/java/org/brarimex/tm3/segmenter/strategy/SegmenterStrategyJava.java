/*
 * Decides which candidate sentence breaks from a MyBreakIterator to keep. For each candidate,
 * next() checks built-in regular expressions and the optional abbreviation, follower and
 * breaking-follower patterns, then either accepts the break or advances the iterator to join the
 * text up to the following candidate. setBreakIterator must come before setText, and setText
 * before next(), because setText passes the text to the iterator and next() reads both the
 * iterator position and the stored text. A pattern left null just turns its check off.
 */
package org.brarimex.tm3.segmenter.strategy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.abbreviations.Abbreviations;
import org.brarimex.foundation3.abbreviations.Followers;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.tm3.breakiterator.MyBreakIterator;
import org.brarimex.tm3.segmenter.SegmenterStrategy;

// There should never be a default parameter constructor.
public class SegmenterStrategyJava implements SegmenterStrategy, Configurable {

    private final static Log logger = LogFactory.getLog(SegmenterStrategyJava.class);

    private Configuration configuration;

    private MyBreakIterator iterator;

    private Locale locale;

    private String m_text;

    private int m_textLength;

    /**
     * Matches a segment ending in a single uppercase letter and a period, such as the initial in
     * "J. Smith", so the break after it is skipped.
     */
    private Pattern re_singleChar = Pattern.compile("(^|\\s)\\p{javaUpperCase}\\.\\s*$", Pattern.DOTALL);

    /**
     * Matches only when ! or ? is the very last character with no trailing whitespace, so a break
     * sitting right after such a mark is not kept.
     */
    private Pattern re_endingPunct = Pattern.compile("(!|\\?)$", Pattern.DOTALL);

    private Pattern re_endingPunct2 = Pattern.compile("(!|\\?)['\"]\\s*$", Pattern.DOTALL);

    /**
     * Used only after re_endingPunct2 matches. For the text `"Stop!" he said`, the segment
     * `"Stop!" ` is followed by "he", which starts lowercase, so the two parts are joined.
     */
    private Pattern re_startingPunct2 = Pattern.compile("^(,|;|\\s*\\(?\\p{javaLowerCase})", Pattern.DOTALL);

    private Pattern re_startingPunct3 = Pattern.compile("^(,|;|!|\\.|\\?)", Pattern.DOTALL);

    /**
     * Matches a trailing number and period such as "3. ". It is checked only when re_followers is
     * set.
     */
    private Pattern re_endingDigits = Pattern.compile("(^|\\s)\\d+\\.\\s*$", Pattern.DOTALL);

    /**
     * Stays null until its setter is called, and next() skips its check while it is null.
     */
    private Pattern re_abbreviations = null;

    private Pattern re_followers = null;

    private Pattern re_breakingFollowers = null;

    private int i_current = 0;

    private int i_start = 0;

    public SegmenterStrategyJava(final Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Implement Segmenter Strategy interface.
     */
    @Override
    public void setBreakIterator(final MyBreakIterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public void setAbbreviations(final Abbreviations abbreviations) {
        re_abbreviations = abbreviations.getRegexp();
    }

    @Override
    public void setFollowers(final Followers followers) {
        re_followers = followers.getRegexp();
    }

    @Override
    public void setBreakingFollowers(final Followers followers) {
        re_breakingFollowers = followers.getRegexp();
    }

    @Override
    public void setText(final String text) {
        iterator.setText(text);
        m_text = text;
        m_textLength = m_text.length();
        i_current = 0;
    }

    @Override
    public int next() {
        // The iterator is only advanced here, so current() still sits at the end of the segment
        // returned by the previous call, which makes it the new start.
        i_start = iterator.current();
        i_current = iterator.next();
        // At the end of the text this returns textLength or DONE, which callers can take as the
        // end.
        while (i_current < m_textLength && i_current != MyBreakIterator.DONE) {
            String segment = m_text.substring(i_start, i_current);
            // Holds the whole rest of the text, not just the next candidate piece, which is why
            // the starting patterns are anchored with ^.
            String nextSegment = m_text.substring(i_current);
            if (logger.isDebugEnabled()) {
                logger.debug(i_start + ":" + i_current + " `" + segment + "'");
            }
            // Checked first, so a breaking follower overrides every joining rule below.
            if (re_breakingFollowers != null) {
                Matcher matcher = re_breakingFollowers.matcher(nextSegment);
                if (matcher.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("** breaking follower match");
                    }
                    break;
                }
            }
            Matcher matcher = re_singleChar.matcher(segment);
            if (matcher.find()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("** single char match");
                }
                // Only i_current moves while i_start stays put, so the segment grows to the next
                // candidate on the next pass.
                i_current = iterator.next();
                continue;
            }
            if (re_abbreviations != null) {
                matcher = re_abbreviations.matcher(segment);
                if (matcher.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("** builtin abbrev match");
                    }
                    i_current = iterator.next();
                    continue;
                }
            }
            matcher = re_endingPunct.matcher(segment);
            if (matcher.find()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("** ending !? match");
                }
                i_current = iterator.next();
                continue;
            }
            matcher = re_endingPunct2.matcher(segment);
            if (matcher.find()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("** ending !?\"' --> " + nextSegment);
                }
                // The join needs both matches; "Stop!" followed by a capitalised word keeps the
                // break.
                matcher = re_startingPunct2.matcher(nextSegment);
                if (matcher.find()) {
                    i_current = iterator.next();
                    continue;
                }
            }
            if (re_followers != null) {
                matcher = re_endingDigits.matcher(segment);
                if (matcher.find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("** digits -> " + nextSegment);
                    }
                    matcher = re_followers.matcher(nextSegment);
                    if (matcher.find()) {
                        i_current = iterator.next();
                        continue;
                    }
                }
            }
            // A remainder that starts with , ; ! . or ? means the candidate fell inside a run of
            // punctuation, so the text is joined.
            matcher = re_startingPunct3.matcher(nextSegment);
            if (matcher.find()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("** starting punct -> " + nextSegment);
                }
                i_current = iterator.next();
                continue;
            }

            // No joining rule applied, so the candidate break is accepted.
            break;
        }
        return i_current;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(final Configuration configuration) {
        this.configuration = configuration;
    }

}
