/*
 * Holds one counting result: tag, character, Far East character, word, numeric word, alphanumeric
 * word and non-word counts, each kept twice, once for visible and once for hidden content, plus a
 * list of segment tokens. append adds another bean's counters into this one, so per-segment
 * results can be summed into a running total, while the getters and setters are plain accessors
 * over the same fields.
 */
package org.brarimex.tm3.wordcounter;

import java.util.List;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class WordCountInfoBean implements AnalyzerComponentInfo {
	private int _charCount;
	private int _farEastCharCount;
	private int _hiddenCharCount;
	private int _hiddenFarEastCharCount;
	private int _hiddenNonWordCount;
	private int _hiddenTagCount;
	private int _hiddenWordAlphaNumericCount;
	/**
	 * Summed across paragraphs by WordCounterAnalyzerComponent into the document's total hidden
	 * segment word count.
	 */
	private int _hiddenWordCount;
	private int _hiddenWordNumericCount;
	private int _nonWordCount;
	/**
	 * The only field append leaves untouched; it keeps whatever list setSegmentTokens last stored
	 * and is null until then.
	 */
	private List<String> _segmentTokens;
	private int _tagCount;
	private int _wordAlphaNumericCount;
	/**
	 * Summed across paragraphs by WordCounterAnalyzerComponent into the document word count.
	 */
	private int _wordCount;
	private int _wordNumericCount;

	/**
	 * Adds each of the fourteen int counters of the argument to the matching field here, visible
	 * to visible and hidden to hidden; the token list is neither merged nor replaced. Example:
	 * wordCount 3 here and 5 in the argument gives 8. A null argument throws NullPointerException
	 * on the first getter call, and the sums are plain int additions, so very large totals wrap to
	 * negative values.
	 */
	public void append(WordCountInfoBean copy) {
		_tagCount += copy.getTagCount();
		_charCount += copy.getCharCount();
		_farEastCharCount += copy.getFarEastCharCount();
		_wordCount += copy.getWordCount();
		_wordNumericCount += copy.getWordNumericCount();
		_wordAlphaNumericCount += copy.getWordAlphaNumericCount();
		_nonWordCount += copy.getNonWordCount();
		_hiddenTagCount += copy.getHiddenTagCount();
		_hiddenCharCount += copy.getHiddenCharCount();
		_hiddenFarEastCharCount += copy.getHiddenFarEastCharCount();
		_hiddenWordCount += copy.getHiddenWordCount();
		_hiddenWordNumericCount += copy.getHiddenWordNumericCount();
		_hiddenWordAlphaNumericCount += copy.getHiddenWordAlphaNumericCount();
		_hiddenNonWordCount += copy.getHiddenNonWordCount();
	}

	public int getCharCount() {
		return _charCount;
	}

	public int getFarEastCharCount() {
		return _farEastCharCount;
	}

	public int getHiddenCharCount() {
		return _hiddenCharCount;
	}

	public int getHiddenFarEastCharCount() {
		return _hiddenFarEastCharCount;
	}

	public int getHiddenNonWordCount() {
		return _hiddenNonWordCount;
	}

	public int getHiddenTagCount() {
		return _hiddenTagCount;
	}

	public int getHiddenWordAlphaNumericCount() {
		return _hiddenWordAlphaNumericCount;
	}

	public int getHiddenWordCount() {
		return _hiddenWordCount;
	}

	public int getHiddenWordNumericCount() {
		return _hiddenWordNumericCount;
	}

	public int getNonWordCount() {
		return _nonWordCount;
	}

	public List<String> getSegmentTokens() {
		return _segmentTokens;
	}

	public int getTagCount() {
		return _tagCount;
	}

	public int getWordAlphaNumericCount() {
		return _wordAlphaNumericCount;
	}

	public int getWordCount() {
		return _wordCount;
	}

	public int getWordNumericCount() {
		return _wordNumericCount;
	}

	public void setCharCount(int charCount) {
		_charCount = charCount;
	}

	public void setFarEastCharCount(int farEastCount) {
		_farEastCharCount = farEastCount;
	}

	public void setHiddenCharCount(int hiddenCharCount) {
		_hiddenCharCount = hiddenCharCount;
	}

	public void setHiddenFarEastCharCount(int hiddenFarEastCharCount) {
		_hiddenFarEastCharCount = hiddenFarEastCharCount;
	}

	public void setHiddenNonWordCount(int hiddenNonWordCount) {
		_hiddenNonWordCount = hiddenNonWordCount;
	}

	public void setHiddenTagCount(int hiddenTagCount) {
		_hiddenTagCount = hiddenTagCount;
	}

	public void setHiddenWordAlphaNumericCount(int hiddenWordAlphaNumericCount) {
		_hiddenWordAlphaNumericCount = hiddenWordAlphaNumericCount;
	}

	public void setHiddenWordCount(int hiddenWordCount2) {
		_hiddenWordCount = hiddenWordCount2;
	}

	public void setHiddenWordNumericCount(int hiddenWordNumericCount) {
		_hiddenWordNumericCount = hiddenWordNumericCount;
	}

	public void setNonWordCount(int nonWordCount) {
		_nonWordCount = nonWordCount;
	}

	public void setSegmentTokens(List<String> segmentTokens) {
		_segmentTokens = segmentTokens;
	}

	public void setTagCount(int tagCount) {
		_tagCount = tagCount;
	}

	public void setWordAlphaNumericCount(int wordAlphaNumericCount) {
		_wordAlphaNumericCount = wordAlphaNumericCount;
	}

	public void setWordCount(int wordCount) {
		_wordCount = wordCount;
	}

	public void setWordNumericCount(int wordNumericCount) {
		_wordNumericCount = wordNumericCount;
	}

}
