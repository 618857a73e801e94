package org.brarimex.foundation3.codec;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Tells whether a character can be written in a given codeset (a Java charset name).
 */
public class CodesetChecker {

	private final CharsetEncoder _encoder;

	public CodesetChecker(String codeset) {
		_encoder = Charset.forName(codeset).newEncoder();
	}

	public synchronized boolean canEncode(char c) {
		return _encoder.canEncode(c);
	}
}
