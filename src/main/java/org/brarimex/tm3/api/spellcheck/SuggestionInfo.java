/*
 * Result of checking a single word: whether it is misspelled and which replacements are offered.
 */
package org.brarimex.tm3.api.spellcheck;

public class SuggestionInfo {
	private boolean _misspelled;
	private String[] _suggestions;

	/**
	 * Leaves misspelled false and suggestions null until the setters are called.
	 */
	public SuggestionInfo() {
	}

	public SuggestionInfo(boolean misspelled, String[] suggestions) {
		_misspelled = misspelled;
		_suggestions = suggestions;
	}

	public String[] getSuggestions() {
		return _suggestions;
	}

	public boolean isMisspelled() {
		return _misspelled;
	}

	public void setMisspelled(final boolean misspelled) {
		_misspelled = misspelled;
	}

	public void setSuggestions(final String[] suggestions) {
		_suggestions = suggestions;
	}
}
