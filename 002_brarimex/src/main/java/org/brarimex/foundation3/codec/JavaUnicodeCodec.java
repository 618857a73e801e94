package org.brarimex.foundation3.codec;

/**
 * Writes characters as Java unicode escapes (backslash u and four hex digits): every character
 * outside printable ASCII, or, once a codeset checker is set, every character that codeset cannot
 * hold.
 */
public class JavaUnicodeCodec {

	private CodesetChecker _checker;

	public void setCodesetChecker(CodesetChecker checker) {
		_checker = checker;
	}

	public String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean keep = _checker == null ? c >= 0x20 && c < 0x7F : _checker.canEncode(c);
			if (keep) {
				result.append(c);
			} else {
				result.append(String.format("\\u%04x", (int) c));
			}
		}
		return result.toString();
	}
}
