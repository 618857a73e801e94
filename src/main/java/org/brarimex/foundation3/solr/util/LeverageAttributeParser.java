/*
 * Parses leverage attributes from one request parameter in the format LeverageAttributeBuilder
 * writes. The value is split on unescaped ° into attributes, each attribute on unescaped ¤ into
 * parts, and each part is unescaped. An attribute with five or six parts becomes a range
 * attribute; one with two to four parts becomes a plain name and value attribute. Bad input throws
 * RuntimeException with a message from Messages.
 */
package org.brarimex.foundation3.solr.util;

import java.util.List;

import org.apache.solr.common.params.SolrParams;
import org.brarimex.foundation3.solr.leverage.LeverageAttribute;
import org.brarimex.foundation3.solr.leverage.LeverageRangeAtribute;

public class LeverageAttributeParser {

	public static void parseLeverageAttributes(SolrParams params, String paramName, List<LeverageAttribute> leverageAttributes,
			List<LeverageRangeAtribute> rangeAtributes) {
		String[] attributeValues = getAttributeParams(params, paramName);
		if (attributeValues == null) {
			return;
		}
		for (int ind = 0; ind < attributeValues.length; ind++) {
			String[] parts = StrUtil.split(attributeValues[ind], '¤', '\\');

			if (parts != null) {

				for (int i = 0; i < parts.length; i++) {
					parts[i] = StrUtil.unescape(parts[i], '\\');
				}

			}

			if (parts.length < 2) {
				throw new RuntimeException(String.format(Messages.getString("LeverageAttributeParser.2"), attributeValues[ind]));
			}

			// For example, "price¤[¤10¤20¤)¤2" is a range from 10 inclusive to 20 exclusive with
			// priority 2. Four parts make a plain attribute whose fourth part is ignored.
			if (parts.length == 5 || parts.length == 6) {
				rangeAtributes.add(createRangeAttribute(parts));
			} else {
				LeverageAttribute attribute = new LeverageAttribute(parts[0], parts[1]);
				if (parts.length == 3) {
					float prior = castFloat(parts[2]);
					// Priorities below 1 have their sign flipped, so 0.5 becomes -0.5 and -2
					// becomes 2. The same rule applies to range priorities.
					if (prior < 1.0f) {
						prior *= -1.0f;
					}
					attribute.setPriority(prior);
				}
				leverageAttributes.add(attribute);
			}
		}
	}

	private static float castFloat(String value) {
		try {
			return Float.valueOf(value);
		} catch (Exception e) {
			throw new RuntimeException(String.format(Messages.getString("LeverageAttributeParser.1"), value));
		}
	}

	private static long castLong(String value) {
		try {
			return Long.valueOf(value);
		} catch (Exception e) {
			throw new RuntimeException(String.format(Messages.getString("LeverageAttributeParser.0"), value));
		}
	}

	private static LeverageRangeAtribute createRangeAttribute(String[] parts) {
		LeverageRangeAtribute attribute = new LeverageRangeAtribute();
		if (parts.length > 6) {
			throw new RuntimeException(Messages.getString("LeverageAttributeParser.3"));
		}
		attribute.setFieldName(parts[0]);
		// Any token other than "[" makes the start exclusive, and likewise any token other than
		// "]" makes the end exclusive.
		boolean includeStart = parts[1].equals("[");
		attribute.setIncludeStart(includeStart);
		attribute.setFrom(castLong(parts[2]));
		attribute.setTo(castLong(parts[3]));
		boolean includeEnd = parts[4].equals("]");
		attribute.setIncludeEnd(includeEnd);
		if (parts.length == 6) {
			float priority = castFloat(parts[5]);
			if (priority < 1.0f) {
				priority *= -1.0f;
			}
			attribute.setPriority(priority);
		}
		return attribute;
	}

	private static String[] getAttributeParams(SolrParams params, String paramName) {
		if (params != null) {
			String attrVal = params.get(paramName);
			if (attrVal != null) {
				// A missing parameter or null params gives null, and the caller then adds nothing.
				return StrUtil.split(attrVal, '°', '\\');
			}
		}
		return null;
	}

	private LeverageAttributeParser() {
	}

}
