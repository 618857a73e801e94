/*
 * Package-private base that holds the switches shared by glossary and blacklist recognition
 * settings: acronym recognition, fuzzy matching, marking case differences as fuzzy, substring
 * matching and the recognition type. Subclasses add their locales and pass these five values up
 * through the single constructor.
 */
package org.brarimex.tm3.api.termrecognition;

abstract class AbstractRecognitionConfiguration {

	private boolean _acronymRecognition;
	private boolean _fuzzy;
	private boolean _markCaseDiffFuzzy;
	private boolean _substringEnable;

	/**
	 * Holds one of the two RecognitionType values, or whatever the caller passed, including null.
	 */
	private RecognitionType _type;

	/**
	 * The parameters do not follow field order: markCaseDiffFuzzy comes before fuzzy. Callers that
	 * pass positional booleans must keep this order, or the two switches are swapped without any
	 * error.
	 */
	AbstractRecognitionConfiguration(boolean acronymRecognition, boolean markCaseDiffFuzzy, boolean fuzzy,
			boolean substringEnable, RecognitionType type) {
		_acronymRecognition = acronymRecognition;
		_markCaseDiffFuzzy = markCaseDiffFuzzy;
		_fuzzy = fuzzy;
		_substringEnable = substringEnable;
		_type = type;
	}

	public RecognitionType getType() {
		return _type;
	}

	public boolean isAcronymRecognition() {
		return _acronymRecognition;
	}

	public boolean isFuzzy() {
		return _fuzzy;
	}

	public boolean isMarkCaseDiffFuzzy() {
		return _markCaseDiffFuzzy;
	}

	public boolean isSubstringEnable() {
		return _substringEnable;
	}

	public void setAcronymRecognition(final boolean acronymRecognition) {
		_acronymRecognition = acronymRecognition;
	}

	public void setFuzzy(final boolean fuzzy) {
		_fuzzy = fuzzy;
	}

	public void setMarkCaseDiffFuzzy(final boolean markCaseDiffFuzzy) {
		_markCaseDiffFuzzy = markCaseDiffFuzzy;
	}

	public void setSubstringEnable(final boolean substringEnable) {
		_substringEnable = substringEnable;
	}

	public void setType(final RecognitionType type) {
		_type = type;
	}
}
