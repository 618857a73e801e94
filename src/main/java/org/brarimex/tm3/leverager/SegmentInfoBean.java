/*
 * Carries per-segment counts and match results for the analyzer, exposed through the
 * AnalyzerComponentInfo interface. Callers fill the counts and scores through plain setters. The
 * golden, leveragable and MT flags start false, and the token list stays null until
 * setSegmentTokens is called. Scores and flags come in two independent sets, one prefixed Pri and
 * one PriSec, and setting one set never touches the other. The two fuzzy-repetition checks are
 * derived from their scores rather than stored.
 */
package org.brarimex.tm3.leverager;

import java.util.List;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class SegmentInfoBean implements AnalyzerComponentInfo {

    private int charCount;
    private int farEastCharCount;
    /**
     * isIgnored and isSecondary have no initializer, so they default to false like the explicitly
     * initialised flags.
     */
    private boolean isIgnored;
    private boolean isMtMatch = false;
    private boolean isPriGolden = false;

    private boolean isPriLeveragable = false;

    private boolean isPriSecGolden = false;
    private boolean isPriSecLeveragable = false;
    private boolean isSecondary;

    private boolean _isToken = false;

    private int nonWordCount;
    /**
     * Any value above zero marks the segment as a primary fuzzy repetition; see
     * isPriFuzzyRepetition.
     */
    private int priFuzzyRepScore;
    private int priScore;

    private int priSecFuzzyRepScore;
    private int priSecScore;
    /**
     * Held by reference: the setter stores the caller's list and the getter returns that same
     * list, so a change made through either is seen by both.
     */
    private List<String> _segmentTokens;
    private int tagCount;
    private int wordAlphaNumericCount;
    private int wordCount;
    private int wordNumericCount;

    public int getCharCount() {
        return charCount;
    }

    public int getFarEastCharCount() {
        return farEastCharCount;
    }

    public int getNonWordCount() {
        return nonWordCount;
    }

    public int getPriFuzzyRepScore() {
        return priFuzzyRepScore;
    }

    public int getPriScore() {
        return priScore;
    }

    public int getPriSecFuzzyRepScore() {
        return priSecFuzzyRepScore;
    }

    public int getPriSecScore() {
        return priSecScore;
    }

    public List<String> getSegmentTokens() {
        return _segmentTokens;
    }

    public int getTagCount() {
        return tagCount;
    }

    public int getWordAlphaNumericCount() {
        return wordAlphaNumericCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getWordNumericCount() {
        return wordNumericCount;
    }

    public boolean isIgnored() {
        return isIgnored;
    }

    public boolean isMtMatch() {
        return isMtMatch;
    }

    /**
     * Derived rather than stored. A score of 0 or below gives false and 85 gives true, so the
     * result always follows whatever setPriFuzzyRepScore last wrote.
     */
    public boolean isPriFuzzyRepetition() {
        return priFuzzyRepScore > 0;
    }

    public boolean isPriGolden() {
        return isPriGolden;
    }

    public boolean isPriLeveragable() {
        return isPriLeveragable;
    }

    /**
     * Applies the same rule to the PriSec score: any positive priSecFuzzyRepScore counts,
     * independent of the Pri score.
     */
    public boolean isPriSecFuzzyRepetition() {
        return priSecFuzzyRepScore > 0;
    }

    public boolean isPriSecGolden() {
        return isPriSecGolden;
    }

    public boolean isPriSecLeveragable() {
        return isPriSecLeveragable;
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    public boolean isToken() {
        return _isToken;
    }

    public void setCharCount(final int charCount) {
        this.charCount = charCount;
    }

    public void setFarEastCharCount(final int farEastCharCount) {
        this.farEastCharCount = farEastCharCount;
    }

    public void setIgnored(final boolean isIgnored) {
        this.isIgnored = isIgnored;
    }

    public void setMtMatch(final boolean isMtMatch) {
        this.isMtMatch = isMtMatch;
    }

    public void setNonWordCount(final int nonWordCount) {
        this.nonWordCount = nonWordCount;
    }

    public void setPriFuzzyRepScore(final int priFuzzyRepScore) {
        this.priFuzzyRepScore = priFuzzyRepScore;
    }

    public void setPriGolden(final boolean isLeveragable) {
        isPriGolden = isLeveragable;
    }

    public void setPriLeveragable(final boolean isLeveragable) {
        isPriLeveragable = isLeveragable;
    }

    public void setPriScore(final int priScore) {
        this.priScore = priScore;
    }

    /**
     * Stores into priSecFuzzyRepScore, which alone drives isPriSecFuzzyRepetition.
     */
    public void setPriSecFuzzyRepScore(final int priFuzzyRepScore) {
        priSecFuzzyRepScore = priFuzzyRepScore;
    }

    public void setPriSecGolden(final boolean isLeveragable) {
        isPriSecGolden = isLeveragable;
    }

    public void setPriSecLeveragable(final boolean isLeveragable) {
        isPriSecLeveragable = isLeveragable;
    }

    public void setPriSecScore(final int priSecScore) {
        this.priSecScore = priSecScore;
    }

    public void setSecondary(final boolean isSecondary) {
        this.isSecondary = isSecondary;
    }

    public void setSegmentTokens(final List<String> _segmentTokens) {
        this._segmentTokens = _segmentTokens;
    }

    public void setTagCount(final int tagCount) {
        this.tagCount = tagCount;
    }

    public void setToken(final boolean isToken) {
        _isToken = isToken;
    }

    public void setWordAlphaNumericCount(final int wordAlphaNumericCount) {
        this.wordAlphaNumericCount = wordAlphaNumericCount;
    }

    public void setWordCount(final int wordCount) {
        this.wordCount = wordCount;
    }

    public void setWordNumericCount(final int wordNumericCount) {
        this.wordNumericCount = wordNumericCount;
    }

    /**
     * Prints only a subset of the fields. The SecScore label shows priSecScore. Flags other than
     * isMtMatch, the far-east, non-word and numeric counts, and the tokens are left out.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("[words=").append(wordCount);
        sb.append(" chars=").append(charCount);
        sb.append(" tags=").append(tagCount);
        sb.append(" PriScore=").append(priScore);
        sb.append(" SecScore=").append(priSecScore);
        sb.append(" isMt=").append(isMtMatch);
        sb.append("]");
        return sb.toString();
    }
}
