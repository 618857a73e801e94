/*
 * Pairs a compiled regular expression with an integer id; both stay mutable through setters.
 */
package org.brarimex.tm3.api.spellcheck;

import java.util.regex.Pattern;

public class SpellcheckIgnoreRegexHolder {
	private Pattern _pattern;
	private int _regexId;
	
	/**
	 * Stores the pattern exactly as given, with no compiling or null check here.
	 */
	public SpellcheckIgnoreRegexHolder(Pattern pattern, int regexId) {
		_pattern = pattern;
		_regexId = regexId;
	}
	
	public Pattern getPattern() {
		return _pattern;
	}
	public int getRegexId() {
		return _regexId;
	}
	public void setPattern(final Pattern pattern) {
		_pattern = pattern;
	}
	public void setRegexId(final int regexId) {
		_regexId = regexId;
	}
}
