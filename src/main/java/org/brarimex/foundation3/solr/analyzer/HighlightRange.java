package org.brarimex.foundation3.solr.analyzer;

/**
 * Character range of a token, from its start offset to its end offset (exclusive).
 */
public class HighlightRange {

	private final int _start;
	private final int _end;

	public HighlightRange(int start, int end) {
		_start = start;
		_end = end;
	}
}
