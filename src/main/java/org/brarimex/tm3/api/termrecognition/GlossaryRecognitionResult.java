/*
 * Keeps glossary matches for source and target text separate, each as a list of maps from a Range
 * to the matches found there.
 */
package org.brarimex.tm3.api.termrecognition;

import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.differences.Range;

public class GlossaryRecognitionResult {

	/**
	 * Both lists start null, and each side stays null until its setter is called.
	 */
	private List<Map<Range, List<GlossaryRecognitionInfo>>> _sourceResult;
	private List<Map<Range, List<GlossaryRecognitionInfo>>> _targetResult;

	public List<Map<Range, List<GlossaryRecognitionInfo>>> getSourceResult() {
		return _sourceResult;
	}

	public List<Map<Range, List<GlossaryRecognitionInfo>>> getTargetResult() {
		return _targetResult;
	}

	public void setSourceResult(final List<Map<Range, List<GlossaryRecognitionInfo>>> sourceResult) {
		_sourceResult = sourceResult;
	}

	public void setTargetResult(final List<Map<Range, List<GlossaryRecognitionInfo>>> targetResult) {
		_targetResult = targetResult;
	}
}
