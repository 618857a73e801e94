package org.brarimex.foundation3.codec;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Escapes text for a JavaScript string literal.
 */
public class JavascriptCodec {

	/**
	 * Quotes, backslashes and control characters get backslash escapes and characters above
	 * 0x7F become \\uXXXX, so the result is safe inside '...' or "..."; null stays null.
	 */
	public static String encodeString(String text) {
		return StringEscapeUtils.escapeJavaScript(text);
	}
}
