package org.brarimex.foundation3.abbreviations;

import java.util.regex.Pattern;

/**
 * Words that may follow a sentence break candidate, e.g. month names after "3. ". The regexp
 * matches a text that starts (after white space) with one of them as a whole word.
 */
public class Followers {

	private final Pattern _regexp;

	public Followers(String[] followers) {
		String alternatives = AbbreviationFactory.alternatives(followers, false);
		_regexp = alternatives == null ? null
				: Pattern.compile("^\\s*(?:" + alternatives + ")(?![\\p{L}\\p{N}])", Pattern.DOTALL);
	}

	/**
	 * Null when there are no followers.
	 */
	public Pattern getRegexp() {
		return _regexp;
	}
}
