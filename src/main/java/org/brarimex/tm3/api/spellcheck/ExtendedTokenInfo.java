/*
 * Wraps a token taken from an analyzer result and adds two mutable flags, a regex id and an
 * upper-case marker, which the wrapped TokenInfo does not carry.
 */
package org.brarimex.tm3.api.spellcheck;

import org.brarimex.foundation3.solr.model.analyzer.TokenInfo;

public class ExtendedTokenInfo extends TokenInfo {
	
	private int _regexID;
	private boolean _upperCase;

	public ExtendedTokenInfo(TokenInfo extractedToken) {
		setStart(extractedToken.getStart());
		setEnd(extractedToken.getEnd());
		setText(extractedToken.getText());
		setPayload(extractedToken.getPayload());
		setPosition(extractedToken.getPosition());
		// The regex id starts at -1 and the upper-case flag starts false until a caller sets them.
		setRegexID(-1);
		setUpperCase(false);
	}

	public int getRegexID() {
		return _regexID;
	}

	public boolean isUpperCase() {
		return _upperCase;
	}

	public void setRegexID(final int regexID) {
		_regexID = regexID;
	}

	public void setUpperCase(final boolean upperCase) {
		_upperCase = upperCase;
	}
}
