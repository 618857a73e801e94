package org.brarimex.foundation3.solr.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splitting and escaping with an escape character, for values that may contain their own
 * separators.
 */
public class StrUtil {

	/**
	 * Puts the escape character before every character found in the sorted array.
	 */
	public static String escape(String text, char[] sortedChars, char escape) {
		StringBuilder builder = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Arrays.binarySearch(sortedChars, c) >= 0) {
				builder.append(escape);
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Splits at every separator not preceded by the escape character. Escapes are kept in the
	 * parts, so "a\¤b¤c" split at '¤' gives "a\¤b" and "c".
	 */
	public static String[] split(String text, char separator, char escape) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == escape) {
				i++;
			} else if (c == separator) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Drops each escape character and keeps the character it escapes.
	 */
	public static String unescape(String text, char escape) {
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == escape && i + 1 < text.length()) {
				c = text.charAt(++i);
			}
			builder.append(c);
		}
		return builder.toString();
	}

	private StrUtil() {
	}
}
