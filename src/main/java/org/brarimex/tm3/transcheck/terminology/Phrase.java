package org.brarimex.tm3.transcheck.terminology;

/**
 * The phrase class holds a terminology phrase together with its words, word count
 * and character count. Note this class does not contain any term entries.
 */
public class Phrase {

	private String _phraseText;

	private String[] _words;

	private int _wordCount;

	private int _charCount;

	/**
	 * The counts are stored as given and are not derived from words. The array is kept by
	 * reference, so later changes to it show through getWords.
	 */
	public Phrase(String phraseText, String[] words, int wordCount, int charCount) {
		_phraseText = phraseText;
		_words = words;
		_wordCount = wordCount;
		_charCount = charCount;
	}

	public int getCharCount() {
		return _charCount;
	}

	public String getPhraseText() {
		return _phraseText;
	}

	public int getWordCount() {
		return _wordCount;
	}

	public String[] getWords() {
		return _words;
	}

	public void setCharCount(int charCount) {
		_charCount = charCount;
	}

	public void setPhraseText(String phraseText) {
		_phraseText = phraseText;
	}

	public void setWordCount(int wordCount) {
		_wordCount = wordCount;
	}

	public void setWords(String[] words) {
		_words = words;
	}

	@Override
	public String toString() {
		return _phraseText;
	}
}
