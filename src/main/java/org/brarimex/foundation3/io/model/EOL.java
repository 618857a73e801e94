/*
 * Maps each line-end style to the characters written for it.
 */
package org.brarimex.foundation3.io.model;

/**
 * Line ends: CR LF.
 */
public enum EOL {

	WIN("\r\n");

	private final String _eol;

	private EOL(String eol) {
		_eol = eol;
	}

	public String getEol() {
		return _eol;
	}
}
