/*
 * Keeps a candidate break from a MyBreakIterator only when the segment before it and the text
 * after it both contain a Unicode letter or digit. Otherwise it advances the iterator, so pieces
 * made only of whitespace or punctuation join their neighbours. The abbreviation and follower
 * setters ignore their arguments. setBreakIterator must come before setText, and setText before
 * next().
 */
package org.brarimex.tm3.segmenter.strategy;

import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.abbreviations.Abbreviations;
import org.brarimex.foundation3.abbreviations.Followers;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.tm3.breakiterator.MyBreakIterator;
import org.brarimex.tm3.segmenter.SegmenterStrategy;

/**
 * Simple strategy.
 */
public class SegmenterStrategySrx implements SegmenterStrategy, Configurable {
    private static final Log logger = LogFactory.getLog(SegmenterStrategySrx.class);
    /**
     * Any Unicode letter or number; next() uses find(), so one such character anywhere is enough.
     */
    private static final Pattern LETTER_NUMBER_REGEX = Pattern.compile("\\p{L}|\\p{N}");

    private Configuration configuration;
    private Locale locale;

    private MyBreakIterator iterator;

    private String text;
    private int textLength;

    private int i_current = 0;
    private int i_start = 0;

    public SegmenterStrategySrx(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void setConfiguration(Configuration config) {
        configuration = config;
    }

    @Override
    public void setBreakIterator(MyBreakIterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public void setAbbreviations(Abbreviations abbreviations) {

    }

    @Override
    public void setFollowers(Followers followers) {

    }

    @Override
    public void setBreakingFollowers(Followers followers) {

    }

    @Override
    public void setText(final String text) {
        iterator.setText(text);
        this.text = text;
        textLength = text.length();
        i_current = 0;
    }

    @Override
    public int next() {
        // The iterator is only advanced in this method, so current() is the end of the previous
        // segment.
        i_start = iterator.current();
        i_current = iterator.next();

        // The loop ends at the end of the text or when the iterator reports DONE, and that value
        // is returned.
        while (i_current < textLength && i_current != MyBreakIterator.DONE) {
            String segment = text.substring(i_start, i_current);
            String nextSegment = text.substring(i_current);

            if (logger.isDebugEnabled()) {
                logger.debug(i_start + ":" + i_current + " `" + segment + "'");
            }

            // Example: in "Hi.\t\t", the segment "Hi.\t" is followed by "\t", which has no letter
            // or digit, so the parts are joined and the loop runs on to the end.
            if (!StringUtils.isBlank(segment) && LETTER_NUMBER_REGEX.matcher(segment).find()
                    && (LETTER_NUMBER_REGEX.matcher(nextSegment).find())) {

                break;
            }

            // not breaking segment below
            if (logger.isDebugEnabled()) {
                logger.debug(">> empty current or next segment detected (tab-only?), continuing.");
            }

            // i_start is unchanged, so the rejected candidate becomes part of the segment.
            i_current = iterator.next();
        }

        return i_current;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public int getTextLength() {
        return textLength;
    }

    /**
     * next() stops at this value instead of the real text length; setText resets it.
     */
    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getText() {
        return text;
    }
}
