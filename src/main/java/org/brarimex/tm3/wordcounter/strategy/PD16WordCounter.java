/*
 * Counts words in a segment by passing each plain text holder to a LuceneWordCounter built for the
 * locale and summing the results, while typed placeables only raise the tag count. count resets
 * the totals and then walks the segment, and the getters read the totals afterwards. Only
 * wordCount and tagCount are ever raised here, so the other getters report zero after any count.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;
import org.brarimex.tm3.wordcounter.strategy.solr.LuceneWordCounter;

public class PD16WordCounter implements WordCounterStrategy {

    private LuceneWordCounter counter;

    private int wordCount;

    private int wordNumericCount;

    private int wordAlphaNumericCount;

    private int nonWordCount;

    private int farEastCharCount;

    private int charCount;

    private int tagCount;

    public PD16WordCounter(Locale locale, Configuration config) {
        counter = new LuceneWordCounter(locale);
        setConfiguration(config);
    }

    @Override
    public void setConfiguration(Configuration config) {
    }

    @Override
    public String getType() {
        return "bwire";
    }

    @Override
    public int getWordCount() {
        return wordCount;
    }

    @Override
    public int getWordNumericCount() {
        return wordNumericCount;
    }

    @Override
    public int getWordAlphaNumericCount() {
        return wordAlphaNumericCount;
    }

    @Override
    public int getNonWordCount() {
        return nonWordCount;
    }

    @Override
    public int getCharCount() {
        return charCount;
    }

    @Override
    public int getFarEastCharCount() {
        return farEastCharCount;
    }

    @Override
    public int getTagCount() {
        return tagCount;
    }

    @Override
    public void reset() {
        wordCount = 0;
        wordNumericCount = 0;
        wordAlphaNumericCount = 0;
        nonWordCount = 0;
        charCount = 0;
        farEastCharCount = 0;
        tagCount = 0;
    }

    @Override
    public void count(List<TextHolder> segment) {
        // Resetting first makes each count call report one segment alone; calling countText
        // directly instead adds to the totals already held.
        reset();
        countSegment(segment);
    }

    private void countSegment(List<TextHolder> segment) {
        for (TextHolder obj : segment) {

            if (obj instanceof TypedPlaceable) {
                tagCount++;

            } else {
                // Holders are counted one at a time rather than joined, so text on either side of
                // a tag is never merged into one word.
                countText(obj.getText());
            }
        }
    }

    @Override
    public void countText(String text) {
        wordCount += counter.calculateWordCount(text);
    }
}
