/*
 * Accumulates eight int counters for one bucket of segments. Every counter starts at zero. Each
 * counter can be read, replaced with a setter, or raised with an inc method that adds its argument
 * to the running total. The class is Serializable, so a filled bucket can be carried in serialized
 * form with its totals intact.
 */
package org.brarimex.tm3.leverager;

import java.io.Serializable;

public class MatchBandBucket implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes streams written with the old id
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private int segmentCount;

    private int tagCount;
    private int charCount;
    private int farEastCharCount;
    private int wordCount;
    private int wordNumericCount;
    private int wordAlphaNumericCount;
    private int nonWordCount;

    /**
     * Sets each counter explicitly to zero, the same value Java already gives int fields.
     */
    public MatchBandBucket() {
        segmentCount = 0;

        tagCount = 0;
        charCount = 0;
        farEastCharCount = 0;
        wordCount = 0;
        wordNumericCount = 0;
        wordAlphaNumericCount = 0;
        nonWordCount = 0;
    }

    public int getCharCount() {
        return charCount;
    }

    /**
     * Adds n with plain int arithmetic and no check for negatives or overflow, so a total past
     * Integer.MAX_VALUE wraps to a negative number.
     */
    public void incCharCount(final int n) {
        charCount += n;
    }

    /**
     * Replaces the running total outright, discarding anything added earlier through incCharCount.
     */
    public void setCharCount(final int count) {
        charCount = count;
    }

    public int getFarEastCharCount() {
        return farEastCharCount;
    }

    public void setFarEastCharCount(final int farEastCharCount) {
        this.farEastCharCount = farEastCharCount;
    }

    public void incFarEastCharCount(final int n) {
        farEastCharCount += n;
    }

    public int getNonWordCount() {
        return nonWordCount;
    }

    public void setNonWordCount(final int nonWordCount) {
        this.nonWordCount = nonWordCount;
    }

    public void incNonWordCount(final int n) {
        nonWordCount += n;
    }
    
    public int getSegmentCount() {
        return segmentCount;
    }

    /**
     * Adds n rather than 1, so several segments can be folded in at once; for example, 3 then 2
     * leaves 5.
     */
    public void incSegmentCount(final int n) {
        segmentCount += n;
    }
    
    public void setSegmentCount(final int count) {
        segmentCount = count;
    }

    public int getTagCount() {
        return tagCount;
    }

    public void incTagCount(final int n) {
        tagCount += n;
    }
    
    public void setTagCount(final int count) {
        tagCount = count;
    }
    
    public int getWordAlphaNumericCount() {
        return wordAlphaNumericCount;
    }

    public void incWordAlphaNumericCount(final int n) {
        wordAlphaNumericCount += n;
    }
    
    public void setWordAlphaNumericCount(final int wordAlphaNumericCount) {
        this.wordAlphaNumericCount = wordAlphaNumericCount;
    }
    
    public int getWordCount() {
        return wordCount;
    }

    public void incWordCount(final int n) {
        wordCount += n;
    }
    
    public void setWordCount(final int count) {
        wordCount = count;
    }
    
    public int getWordNumericCount() {
        return wordNumericCount;
    }

    public void incWordNumericCount(final int n) {
        wordNumericCount += n;
    }
    
    public void setWordNumericCount(final int wordNumericCount) {
        this.wordNumericCount = wordNumericCount;
    }
}
