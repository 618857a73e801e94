/*
 * Holds one matched term text with its offset, length and whether the match was fuzzy; the
 * constructor sets the values and the getters only read them.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

public class TermMatch {

	private boolean _fuzzy;

	private String _match;

	private int _offset;

	private int _length;

	public TermMatch(String match, int offset, int length, boolean fuzzy) {
		_match = match;
		_offset = offset;
		_length = length;
		_fuzzy = fuzzy;
	}

	public int getOffset() {
		return _offset;
	}

	public int getLength() {
		return _length;
	}

	public boolean isFuzzy() {
		return _fuzzy;
	}

	public String getMatch() {
		return _match;
	}

}
