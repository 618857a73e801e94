/*
 * Holds blacklist matches as a list of maps, each keyed by a Range and giving the matches found at
 * that range.
 */
package org.brarimex.tm3.api.termrecognition;

import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.differences.Range;

public class BlacklistRecognitionResult {

	/**
	 * Stays null until setResult is called.
	 */
	private List<Map<Range, List<BlacklistRecognitionInfo>>> _result;

	public List<Map<Range, List<BlacklistRecognitionInfo>>> getResult() {
		return _result;
	}

	public void setResult(final List<Map<Range, List<BlacklistRecognitionInfo>>> result) {
		_result = result;
	}
}
