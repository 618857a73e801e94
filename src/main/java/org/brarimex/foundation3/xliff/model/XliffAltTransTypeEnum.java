/*
 * Lists the alt-trans type values and normalizes free-form type strings against them.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.foundation3.xliff.XliffConstants;

public enum XliffAltTransTypeEnum {
	PROPOSAL("proposal"),
	PREVIOUS_VERSION("previous-version"),
	REJECTED("rejected"),
	REFERENCE("reference"),
	ACCEPTED("accepted"),
	PREVIOUS_SOURCE_VERSION("x-previous-source-version"),
	PREVIOUS_REVIEW_VERSION("x-previous-review-version"),
	PREVIOUS_STATE_VERSION("x-previous-state-version");
	
	private String _type;
	
	private static final Map<String, XliffAltTransTypeEnum> VALUES;
	
	static {
		// Keys each constant by its type text and is built once when the class loads;
		// normalizeAltTransType uses it for lookup.
		VALUES = new HashMap<>();
		for (XliffAltTransTypeEnum type : XliffAltTransTypeEnum.values()) {
			VALUES.put(type.getType(), type);
		}
	}
	
	/**
	 * A string that already starts with the custom prefix is returned as it is. A known type gives
	 * back its own text, and any other string gets the prefix; for example, draft becomes x-draft
	 * and proposal stays proposal. A null argument throws at startsWith.
	 */
	public static String normalizeAltTransType(String altTransType) {
		if (!altTransType.startsWith(XliffConstants.CUSTOM_ATTRIBUTE_PREFIX)) {
			XliffAltTransTypeEnum result = VALUES.get(altTransType);
			if (result == null) {
				return XliffConstants.CUSTOM_ATTRIBUTE_PREFIX + altTransType;
			}
			return result.getType();
		}
		
		return altTransType;
	}
	
	private XliffAltTransTypeEnum(String type) {
		_type = type;
	}
	
	public String getType() {
		return _type;
	}
}
