package org.brarimex.foundation3.io.model;

/**
 * Line ends: Windows CR LF, Unix LF, classic Mac CR.
 */
public enum EOL {

	WIN("\r\n"), UNIX("\n"), MAC("\r");

	private final String _eol;

	private EOL(String eol) {
		_eol = eol;
	}

	public String getEol() {
		return _eol;
	}
}
