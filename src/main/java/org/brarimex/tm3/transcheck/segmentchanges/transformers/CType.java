/*
 * Formatting ctype values, each with its tag value and a display label. parse looks up the
 * lower-cased input in a map built once at class initialization, so "X-Sub" gives SUBSCRIPT, an
 * unknown value gives null, and a null argument throws a NullPointerException.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.Map;

public enum CType {
	BOLD("bold", "Bold"),
	ITALIC("italic", "Italic"),
	STRIKETHROUGH("x-strike-through", "Strike"),
	SUBSCRIPT("x-sub", "Sub"),
	SUPERSCRIPT("x-sup", "Super"),
	UNDER("underlined", "Under");

	private static final Map<String, CType> map = new HashMap<>();

	static {
		for (CType type : CType.values()) {
			map.put(type.getTagValue(), type);
		}
	}

	public static CType parse(String tagCType) {
		return map.get(tagCType.toLowerCase());
	}

	private final String _displayText;

	private final String _tagValue;

	CType(String tagValue, String displayText) {
		_tagValue = tagValue;
		_displayText = displayText;
	}

	public String getDisplayText() {
		return _displayText;
	}

	private String getTagValue() {
		return _tagValue;
	}
}
