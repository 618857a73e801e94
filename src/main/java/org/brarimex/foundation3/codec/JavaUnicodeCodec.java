package org.brarimex.foundation3.codec;

/** Escapes as \\uXXXX every character outside printable ASCII or, with a checker, outside its codeset. */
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
