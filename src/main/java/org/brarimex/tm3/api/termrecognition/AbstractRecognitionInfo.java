/*
 * Base for a single recognition match that records only whether the match was fuzzy. The
 * no-argument constructor leaves that flag false.
 */
package org.brarimex.tm3.api.termrecognition;

public class AbstractRecognitionInfo {
	private boolean _fuzzy;

	public AbstractRecognitionInfo() {
	}

	public AbstractRecognitionInfo(boolean fuzzy) {
		_fuzzy = fuzzy;
	}

	public boolean isFuzzy() {
		return _fuzzy;
	}

	public void setFuzzy(final boolean fuzzy) {
		_fuzzy = fuzzy;
	}
}
