package org.brarimex.foundation3.abbreviations;

import java.util.regex.Pattern;

/**
 * Words that end with a period without ending a sentence, e.g. "Mr." or "e.g.". The regexp matches
 * a segment whose last word (before trailing white space) is one of them.
 */
public class Abbreviations {

	private final Pattern _regexp;

	public Abbreviations(String[] abbreviations) {
		String alternatives = AbbreviationFactory.alternatives(abbreviations, true);
		_regexp = alternatives == null ? null
				: Pattern.compile("(?:^|[\\s(\\[{\"'\u00bf\u00a1])(?:" + alternatives + ")\\s*$", Pattern.DOTALL);
	}

	/**
	 * Null when there are no abbreviations.
	 */
	public Pattern getRegexp() {
		return _regexp;
	}
}
