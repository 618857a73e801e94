/*
 * One blacklist match: the matched BlacklistTerm, plus the fuzzy flag kept in the base class.
 */
package org.brarimex.tm3.api.termrecognition;

import org.brarimex.tm3.api.blacklist.BlacklistTerm;

public class BlacklistRecognitionInfo extends AbstractRecognitionInfo {
	private BlacklistTerm _term;

	public BlacklistRecognitionInfo(BlacklistTerm term, boolean fuzzy) {
		super(fuzzy);
		_term = term;
	}

	public BlacklistTerm getTerm() {
		return _term;
	}

	public void setTerm(final BlacklistTerm term) {
		_term = term;
	}
}
