/*
 * Encodes attribute maps as one string of key=value& pairs and parses them back, escaping '=', '&'
 * and '^' with a leading '^'; it also builds filter terms and per-locale dynamic field names.
 * implodeAttributes and explodeAttributes round-trip maps whose keys and values are non-empty.
 * tokenizeAttributes splits the same format into search tokens that stay escaped, so they match
 * what makeAttributeForFilter produces.
 */
package org.brarimex.tm3.solr.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class SolrFieldNameHelper {

	/**
	 * Parses "a=1&b^=c=2&" into {a=1, b=c=2}; every pair must end in '&'. Null or empty input
	 * gives null, and malformed input throws a RuntimeException.
	 */
	public static Map<String, String> explodeAttributes(String str) {
		if (str != null && str.length() > 0) {
			Map<String, String> result = new HashMap<String, String>();
			StringBuilder builder = new StringBuilder();
			String key = null;
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c == AMP) {
					if (key == null) {
						throw new RuntimeException(Messages.getString("SolrFieldNameHelper.2"));
					}
					// A repeated key keeps the value of its last pair.
					result.put(key, builder.toString());
					key = null;
					builder.setLength(0);
				} else if (c == EQUALS) {
					if (key != null) {
						throw new RuntimeException(Messages.getString("SolrFieldNameHelper.3"));
					}
					key = builder.toString();
					builder.setLength(0);
				} else {
					if (c == CARET) {
						// The character after a caret is taken literally; a caret at the very end
						// makes charAt throw StringIndexOutOfBoundsException.
						c = str.charAt(++i);
					}
					builder.append(c);
				}
			}
			// A leftover key or text means the last pair had no closing '&'; input with no pair at
			// all is also rejected.
			if (result.isEmpty() || key != null || builder.length() > 0) {
				throw new RuntimeException(Messages.getString("SolrFieldNameHelper.4"));
			}
			return result;
		}
		return null;
	}

	public static String implodeAttributes(Map<String, String> attributes) {
		StringBuilder builder = new StringBuilder();
		if (MapUtils.isNotEmpty(attributes)) {
			// Sorting the keys makes equal maps give the same string, e.g. {b=2, a=1} gives
			// "a=1&b=2&".
			Set<String> sorted = new TreeSet<String>();
			sorted.addAll(attributes.keySet());
			for (String key : sorted) {
				String val = attributes.get(key);
				// Pairs with an empty key or value are dropped; if none remain, the result is
				// null.
				if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(val)) {
					escapeStringInternal(key, builder);
					builder.append(EQUALS);
					escapeStringInternal(val, builder);
					builder.append(AMP);
				}
			}
		}
		if (builder.length() <= 0) {
			return null;
		}
		return builder.toString();
	}

	public static String makeAttributeForFilter(String key, String val) {
		StringBuilder builder = new StringBuilder();
		escapeStringInternal(key, builder);
		// Without a value only the escaped key is returned; otherwise "key=val" with no trailing
		// '&', matching a token from tokenizeAttributes.
		if (StringUtils.isNotEmpty(val)) {
			builder.append(EQUALS);
			escapeStringInternal(val, builder);
		}
		return builder.toString();
	}

	public static String makeFullDynamicFieldName(String prefix, String suffix, String localeLanguageCode) {
		// The locale sits in the middle, e.g. ("attr", "txt", "en") gives "attr_en_txt".
		return new StringBuilder(prefix).append(SEPARATOR).append(localeLanguageCode).append(SEPARATOR)
				.append(suffix).toString();
	}

	/**
	 * "a=1&b=2&" gives ["a=1&b=2&", "a", "a=1", "b", "b=2"]: the whole string first, each key when
	 * its '=' is reached, each pair when its '&' is reached.
	 */
	public static List<String> tokenizeAttributes(String str) {
		List<String> result = new ArrayList<String>();
		if (str != null && str.length() > 0) {
			result.add(str);
			StringBuilder builder = new StringBuilder();
			String key = null;
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c == AMP) {
					if (key == null) {
						throw new RuntimeException(Messages.getString("SolrFieldNameHelper.5"));
					}
					result.add(builder.toString());
					key = null;
					builder.setLength(0);
				} else {
					if (c == EQUALS) {
						if (key != null) {
							throw new RuntimeException(Messages.getString("SolrFieldNameHelper.6"));
						}
						key = builder.toString();
						result.add(key);
					}
					if (c == CARET) {
						// Unlike explodeAttributes the caret is kept, so tokens stay in escaped
						// form.
						builder.append(c);
						c = str.charAt(++i);
					}
					builder.append(c);
				}
			}
			if (key != null || builder.length() > 0) {
				throw new RuntimeException(Messages.getString("SolrFieldNameHelper.7"));
			}
		} else {
			// Null or empty input yields only this placeholder token.
			result.add(DEFAULT_FIELD_VALUE);
		}
		return result;
	}

	private static void escapeStringInternal(String str, StringBuilder builder) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// For example "a&b" is written as "a^&b".
			if (c == EQUALS || c == AMP || c == CARET) {
				builder.append(CARET);
			}
			builder.append(c);
		}
	}

	private static final char AMP = '&';

	private static final char CARET = '^';

	public static final String DEFAULT_FIELD = "DEAFAULT";

	public static final String DEFAULT_FIELD_VALUE = "%%%";

	private static final char EQUALS = '=';

	private static final String SEPARATOR = "_";

}
