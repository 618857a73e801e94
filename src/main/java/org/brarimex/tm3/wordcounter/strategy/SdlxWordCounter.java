/*
 * Counts words and characters for a segment, choosing per locale between two counters: for a Far
 * East locale each letter or digit is one word, and otherwise a small state machine counts runs of
 * letters and runs of digits as words. count resets the totals and sends each non-tag holder to
 * countText on its own, while typed placeables only raise the tag count. Any text in which the
 * WFC_NUMBER pattern finds a match is skipped whole, leaving every counter unchanged. The numeric,
 * alphanumeric and non-word getters always return zero.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class SdlxWordCounter implements WordCounterStrategy {

    static private Pattern numberPattern = Text.WFC_NUMBER;

    private Locale locale;

    /**
     * Left false for a null locale, so such a counter takes the western path.
     */
    private boolean isFarEastLocale;

    private int wordCount;

    private int charCount;

    private int farEastCharCount;

    private int tagCount;

    public SdlxWordCounter(Locale locale, Configuration config) {
        this.locale = locale;
        if (locale != null) {
            isFarEastLocale = locale.isFarEast();
        }
        setConfiguration(config);
    }

    public void setConfiguration(Configuration config) {
    }

    public String getType() {
        return "sdlx";
    }

    public int getCharCount() {
        return charCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getWordNumericCount() {
        return 0;
    }

    public int getWordAlphaNumericCount() {
        return 0;
    }

    public int getNonWordCount() {
        return 0;
    }

    public int getFarEastCharCount() {
        return farEastCharCount;
    }

    public int getTagCount() {
        return tagCount;
    }

    public void reset() {
        wordCount = 0;
        charCount = 0;
        farEastCharCount = 0;
        tagCount = 0;
    }

    public void count(List<TextHolder> segment) {
        reset();
        countSegment(segment);
    }

    private void countSegment(List<TextHolder> segment) {
        for (TextHolder obj : segment) {

            if (obj instanceof TypedPlaceable) {
                tagCount++;
                continue;
            }
            countText(obj.getText());
        }
    }

    public void countText(String text) {
        //
        // Special handling of FE locales
        //
        if (this.isFarEastLocale) {
            countTextAsian(text);
        } else {
            countTextWestern(text);
        }
    }

    private void countTextWestern(String text) {
        boolean isWord = false;
        boolean isNumber = false;

        //
        // Skip numeric sentences
        //
        if (numberPattern.matcher(text).find()) {
            return;
        }

        for (int i = 0, max = text.length(); i < max; i++) {
            char ch = text.charAt(i);
            if (Text.isFarEastChar(ch)) {
                farEastCharCount++;
            }
            // Tabs and line breaks are not space separators, so they add to charCount, as does
            // punctuation.
            if (!Character.isSpaceChar(ch) && ch != '\u00a0') {
                charCount++;
            }
            //
            // Within a word
            //
            if (isWord) {
                // Apostrophes, hyphens, slashes and underscores keep a word going, so "don't
                // stop-go" gives 2 words; a comma or period ends it, and that ending character
                // starts no new run since it is neither letter nor digit.
                if (!Character.isLetterOrDigit(ch) && ch != '/' && ch != '_' && ch != '-' && ch != '\'') {
                    wordCount++;
                    isWord = false;
                }
            } else if (isNumber) {
                //
                // Within a number
                //
                if (!Character.isLetterOrDigit(ch) &&
                    ch != '/' &&
                    ch != '_' &&
                    ch != '-' &&
                    ch != ',' &&
                    ch != '.' &&
                    ch != ':') {
                    // Reached only on a character outside the number set: commas, periods, colons
                    // and letters all continue a number, so "1,000.50" or "3.5kg" counts once.
                    wordCount++;
                    isNumber = false;
                }
            } else {
                //
                // Outside of word or number, so see if we need to start one
                //
                if (Character.isLetter(ch)) {
                    isWord = true;
                } else if (Character.isDigit(ch)) {
                    isNumber = true;
                }
            }
        }
        //
        // Add final word if needed
        //
        if (isWord || isNumber) {
            // A run that reaches the end of the text has no terminating character, so it is
            // counted here; in "go home", "go" is counted in the loop and "home" here.
            wordCount++;
        }
    }

    private void countTextAsian(String text) {
        //
        // Skip numeric sentences
        //
        if (numberPattern.matcher(text).find()) {
            return;
        }

        for (int i = 0, max = text.length(); i < max; i++) {
            char ch = text.charAt(i);
            if (Text.isFarEastChar(ch)) {
                farEastCharCount++;
            }
            // Only letters and digits count, each as one character and one word, so punctuation
            // adds to neither total, unlike charCount in the western counter.
            if (!Character.isSpaceChar(ch) && ch != '\u00a0' && Character.isLetterOrDigit(ch)) {
                charCount++;
                wordCount++; // each char is a word
            }
        }
    }
}
