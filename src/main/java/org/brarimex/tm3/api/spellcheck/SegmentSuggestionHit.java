/*
 * Holds one spell-check hit: the range of text it covers, the suggested replacements and the id of
 * the segment it belongs to.
 */
package org.brarimex.tm3.api.spellcheck;

import org.brarimex.foundation3.xliff.differences.Range;

public class SegmentSuggestionHit {

	private Range _range;
	private int _segmentId;
	private String[] _suggestions;

	public SegmentSuggestionHit(Range range, String[] suggestions) {
		_range = range;
		_suggestions = suggestions;
		// -1 means no segment id was given; the three-argument constructor stores a real one.
		_segmentId = -1;
	}

	public SegmentSuggestionHit(Range range, String[] suggestions, int segmentId) {
		_range = range;
		_suggestions = suggestions;
		_segmentId = segmentId;
	}

	public Range getRange() {
		return _range;
	}

	public int getSegmentId() {
		return _segmentId;
	}

	/**
	 * Returns the stored array itself, so a caller who changes its elements changes this hit.
	 */
	public String[] getSuggestions() {
		return _suggestions;
	}

	public void setRange(final Range range) {
		_range = range;
	}

	public void setSegmentId(final int segmentId) {
		_segmentId = segmentId;
	}

	public void setSuggestions(final String[] suggestions) {
		_suggestions = suggestions;
	}
}
