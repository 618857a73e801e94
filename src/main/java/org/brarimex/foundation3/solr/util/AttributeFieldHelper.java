package org.brarimex.foundation3.solr.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Help store custom attributes set in a single field in Solr. The attributes
 * are stored as 1 or more key=value joined together with &amp;. Both keys and
 * values are allowed to contain =, &amp; and ^. These characters are escaped
 * with ^ during storage and de-escaped when the attributes are read back.
 */
public class AttributeFieldHelper {

	private static final char AMP = '&';

	private static final char CARET = '^';

	private static final char EQUALS = '=';

	public static void append(StringBuilder builder,
			Map<String, String> attributes) {
		if (MapUtils.isNotEmpty(attributes)) {
			// Keys are written in sorted order, so the same map always gives the same string, e.g.
			// {b=2, a=1} gives "a=1&b=2".
			Set<String> sorted = new TreeSet<String>();
			sorted.addAll(attributes.keySet());

			for (String key : sorted) {
				append(builder, key, attributes.get(key));
			}
		}
	}

	public static void append(StringBuilder builder, String key, String val) {
		// A pair whose key or value is null or empty is dropped without a trace.
		if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(val)) {
			// The separator goes before every pair except the first, counting any text the caller
			// already put in the builder.
			if (builder.length() > 0) {
				builder.append(AMP);
			}
			escapeStringInternal(key, builder);
			builder.append(EQUALS);
			escapeStringInternal(val, builder);
		}
	}

	public static Map<String, String> explodeAttributes(String str) {
		if ((str != null) && (str.length() > 0)) {
			Map<String, String> result = new HashMap<String, String>();
			StringBuilder builder = new StringBuilder();
			String key = null;

			// The loop runs one past the end so the last pair is flushed at i == length, as if the
			// text ended with '&'.
			for (int i = 0; i <= str.length(); i++) {
				char c;
				// Short-circuit keeps charAt from being called at i == length; c is only assigned
				// when a real character is read.
				if (str.length() == i || (c = str.charAt(i)) == AMP) {
					// Empty segments such as "&&" add nothing.
					if (builder.length() != 0) {
						if (key != null) {
							result.put(key, builder.toString());
							key = null;
							builder.setLength(0);
						} else {
							// A segment with no unescaped '=' is rejected.
							throw new RuntimeException(
									Messages.getString("AttributeFieldHelper.0")); //$NON-NLS-1$
						}
					}
				} else if (c == EQUALS) {
					if (key == null) {
						key = builder.toString();
						builder.setLength(0);
					} else {
						// A second unescaped '=' in one pair is rejected; inside a value it must
						// be written as "^=".
						throw new RuntimeException(
								Messages.getString("AttributeFieldHelper.1")); //$NON-NLS-1$
					}
				} else {
					// A caret takes the next character literally, so "a^=b=c^&d" reads as key
					// "a=b", value "c&d". A caret as the very last character is kept as itself.
					if (c == CARET && i + 1 < str.length()) {
						c = str.charAt(++i);
					}

					builder.append(c);
				}
			}

			// Text with no complete pair (for example "&") or with a dangling "key=" is rejected.
			if (result.isEmpty() || key != null || builder.length() > 0) {
				throw new RuntimeException(Messages.getString("AttributeFieldHelper.2")); //$NON-NLS-1$
			}

			return result;
		} else {
			// Null or empty input gives null, not an empty map.
			return null;
		}
	}

	public static String implodeAttributes(Map<String, String> attributes) {
		StringBuilder builder = new StringBuilder();

		append(builder, attributes);

		// A null or empty map, or one whose pairs are all dropped, gives null rather than "".
		return build(builder);
	}

	/**
	 * Escapes the key alone, with no '=' after it.
	 */
	public static String makeAttribute(String key) {
		if (StringUtils.isNotEmpty(key)) {
			StringBuilder builder = new StringBuilder();

			escapeStringInternal(key, builder);

			return builder.toString();
		} else {
			return null;
		}
	}

	public static String makeAttribute(String key, String val) {
		StringBuilder builder = new StringBuilder();

		append(builder, key, val);

		return build(builder);
	}

	public static String build(StringBuilder builder) {
		if (builder.length() <= 0) {
			return null;
		} else {
			return builder.toString();
		}
	}

	private static void escapeStringInternal(String str, StringBuilder builder) {
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				switch (c) {
				case EQUALS:
				case AMP:
				case CARET:
					builder.append(CARET);
				// Fall-through on purpose: special characters get a caret and then themselves,
				// e.g. "a&b" becomes "a^&b".
				default:
					builder.append(c);
				}
			}
		}
	}
}
