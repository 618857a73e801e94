package org.brarimex.configuration.attributes.populator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.configuration.attributes.AttributesConstants;
import org.brarimex.tm3.api.configuration.attributes.TxlfAttributes;

/** Shared by the populators: attribute values from a segment's paragraph, plus file name and data type. */
abstract class AbstractAttributesPopulator {

	/**
	 * The document value of the attribute, or null when the paragraph has none.
	 */
	static String documentValue(XliffSegment segment, String name, String filename, String dataType) {
		if (AttributesConstants.FILENAME.equals(name)) {
			return filename;
		}
		if (AttributesConstants.DATATYPE.equals(name)) {
			return dataType;
		}
		return userAttributes(segment).get(name);
	}

	static Map<String, String> userAttributes(XliffSegment segment) {
		Map<String, String> result = segment.getParagraph() == null ? null : segment.getParagraph().getUserAttributes();
		return result == null ? Collections.<String, String> emptyMap() : result;
	}

	/**
	 * Puts name and its document value for each name whose value is not empty.
	 */
	static void putDocumentValues(Map<String, String> result, List<String> names, XliffSegment segment, String filename,
			String dataType) {
		if (names != null) {
			for (String name : names) {
				String value = documentValue(segment, name, filename, dataType);
				if (StringUtils.isNotEmpty(value)) {
					result.put(name, value);
				}
			}
		}
	}

	/** The legacy (TxlfAttributes) selection of attributes for a segment. */
	static Map<String, String> legacyAttributes(TxlfAttributes txlf, XliffSegment segment, String dataType,
			boolean withNeighbours) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (txlf == null) {
			return result;
		}
		Map<String, String> user = userAttributes(segment);
		for (Map.Entry<String, String> entry : user.entrySet()) {
			String name = entry.getKey();
			boolean wanted = txlf.isExtractAll() || txlf.getAttributesNames().contains(name);
			for (String prefix : txlf.getAttributeNameStartsWith()) {
				wanted |= name.startsWith(prefix);
			}
			if (wanted && StringUtils.isNotEmpty(entry.getValue())) {
				result.put(name, entry.getValue());
			}
		}
		result.putAll(txlf.getHardCodedAttributes());
		if (txlf.isExtractFilename() && StringUtils.isNotEmpty(txlf.getFilename())) {
			result.put(AttributesConstants.FILENAME, txlf.getFilename());
		}
		if (txlf.isExtractDatatype() && StringUtils.isNotEmpty(dataType)) {
			result.put(AttributesConstants.DATATYPE, dataType);
		}
		if (withNeighbours && txlf.isExtractPreviousNextChecksum()) {
			putNeighbours(result, segment);
		}
		return result;
	}

	/**
	 * The source texts of the previous and next segments, where there are such segments.
	 */
	static void putNeighbours(Map<String, String> result, XliffSegment segment) {
		if (segment.getPreviousSegment() != null) {
			result.put(AttributesConstants.PREVIOUS_SEGMENT, segment.getPreviousSegment().getSource().getTextWithWhite());
		}
		if (segment.getNextSegment() != null) {
			result.put(AttributesConstants.NEXT_SEGMENT, segment.getNextSegment().getSource().getTextWithWhite());
		}
	}
}
