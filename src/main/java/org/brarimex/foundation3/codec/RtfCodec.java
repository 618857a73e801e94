package org.brarimex.foundation3.codec;

/**
 * Escapes text for RTF: \\, { and } get a backslash, non-ASCII characters become {\\uN} (for
 * documents in \\uc0: no fallback character follows; the group ends the control word, so no space
 * is added to the text).
 */
public class RtfCodec {

	public String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '{' || c == '}') {
				result.append('\\').append(c);
			} else if (c > 0x7F) {
				result.append("{\\u").append((int) (short) c).append('}');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
