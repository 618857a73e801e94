/*
 * Applies the chosen attribute operation to each TU that TmxReader passes in and tells it whether
 * to write that TU. A TU is handled only with exactly two TUVs: its source and target languages
 * are resolved first, then the first set flag in the order remove, move, insert, update, checksum
 * picks the operation. Props are read into a map from their type attribute to their text, and most
 * operations rebuild them by clearing and re-adding from that map. The checksum operation hashes
 * the texts of the previous and next segment props after lowercasing them with the source locale
 * and collapsing whitespace.
 */
package org.brarimex.tm3.tmx.utils.attributes.impl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.crypt.Md5Checksum;
import org.brarimex.foundation3.placeables.PlaceableCreator;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableCreator;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.tmx.utils.attributes.AttributeOption;
import org.brarimex.tm3.tmx.utils.attributes.TmxReaderCallback;
import org.brarimex.tm3.xliff.utils.TmxTuToXliffTu;

public class TmxReaderCallbackImpl implements TmxReaderCallback {
	/**
	 * Collapses each run of whitespace or non-breaking spaces into one space, so "a", space,
	 * non-breaking space, "b" becomes "a b".
	 */
	private static final Pattern MD5_CHECKSUM_NORMALIZER = Pattern.compile("[\\s\u00a0]+");

	private static final String TYPE = "type";

	private static final String PREV_MD5_CHECKSUM = "previousMd5Checksum";

	private static final String NEXT_MD5_CHECKSUM = "nextMd5Checksum";

	private static final String PREV_MD5_SEGMENT = "previousMd5Segment";

	private static final String NEXT_MD5_SEGMENT = "nextMd5Segment";

	private String sourceLanguage;

	private String targetLanguage;

	/**
	 * Locale used to lowercase checksum input; it falls back to US English when makeLocale does
	 * not recognise the source language.
	 */
	private Locale srcLocale;

	private AttributeOption attributeOption;

	// used for converting tmx segments stored in attributes to xliff
	// elements
	private TmxTuToXliffTu converter;

	@Override
	public String getSourceLanguage() {
		return sourceLanguage;
	}

	@Override
	public String getTargetLanguage() {
		return targetLanguage;
	}

	@Override
	public void handle(TmxHeader header) {
		sourceLanguage = header.getSourceLang();
	}

	@Override
	public void setAttributeOption(AttributeOption attributeOption) {
		this.attributeOption = attributeOption;
	}

	@Override
	public boolean handle(Tu tu) {
		// Only two-TUV units are processed; returning false keeps this TU out of the output.
		if (tu.getTuvs().size() != 2) {
			return false;
		} else {
			sourceLanguage = tu.getSrclang();
			Tuv sourceTuv = tu.getTuvs().get(0);
			Tuv targetTuv = tu.getTuvs().get(1);
			// Example: srclang "en-US" with TUVs "de-DE" and "EN-us" matches the second TUV
			// case-insensitively, so the target is "de-DE". When neither TUV matches, the first
			// TUV is taken as the source.
			if (StringUtils.equalsIgnoreCase(sourceTuv.getLanguage(), sourceLanguage)) {
				targetLanguage = targetTuv.getLanguage();
			} else if (StringUtils.equalsIgnoreCase(targetTuv.getLanguage(), sourceLanguage)) {
				targetLanguage = sourceTuv.getLanguage();
			} else {
				sourceLanguage = sourceTuv.getLanguage();
				targetLanguage = targetTuv.getLanguage();
			}

			srcLocale = Locale.makeLocale(sourceLanguage);
			if (srcLocale == null) {
				srcLocale = Locale.US;
			}
			converter = new TmxTuToXliffTu();

			// Only the first set flag in this order takes effect for a TU.
			if (attributeOption.isRemoveAttribute()) {
				removeAttribute(tu, sourceTuv, targetTuv);
				// remove attribute option will remove all attributes or one
				// specific attribute from TU/TUVs, the TU is still written
				return true;
			}

			if (attributeOption.isMoveTuvAttributeToTu()) {
				movePropsToTu(tu, sourceTuv, targetTuv, attributeOption.getLocale());
				return true;
			}

			if (attributeOption.isInsertNewAttribute()) {
				insertNewAttributes(tu);
				return true;
			}

			if (attributeOption.isUpdateAttributeValue()) {
				updateAttributeValue(tu);
				return true;
			}

			if (attributeOption.isInsertChecksum()) {
				insertChecksum(tu);
				return true;
			}

		}

		// With no flag set, the two-TUV unit is written unchanged.
		return true;
	}

	/**
	 * With the "*" name, all props at the chosen level are cleared; otherwise only the exactly
	 * named prop is removed, from the TU or from both TUVs.
	 */
	private void removeAttribute(Tu tu, Tuv sourceTuv, Tuv targetTuv) {
		if (attributeOption.isRemoveAllAttributes()) {
			if (attributeOption.isRemoveTUAttributes()) {
				tu.clearProps();
			} else {
				sourceTuv.clearProps();
				targetTuv.clearProps();
			}
		} else {
			String attributeName = attributeOption.getRemovedAttributeName();
			if (attributeOption.isRemoveTUAttributes()) {
				removeOneAttributeInTu(tu, attributeName);

			} else {
				removeOneAttributeInTuv(sourceTuv, attributeName);
				removeOneAttributeInTuv(targetTuv, attributeName);
			}

		}
	}

	/**
	 * Renames a prop type matched case-insensitively and keeps values and order. If the new name
	 * already exists, the map merges them: props a=1, b=2 renamed a to b give one prop b=2 in the
	 * first position.
	 */
	private void updateAttributeValue(Tu tu) {
		String attributeKey = attributeOption.getUpdatedOldAttributeName();
		String newAttributeName = attributeOption.getUpdatedNewAttributeName();
		Map<String, String> attributeMap = new LinkedHashMap<>();
		for (Element prop : tu.getProps()) {
			Attribute contextAttribute = prop.attribute(TYPE);
			String key = contextAttribute.getValue();
			String val = prop.getText();

			if (!StringUtils.equalsIgnoreCase(key, attributeKey)) {
				attributeMap.put(key, val);
				continue;
			}

			attributeMap.put(newAttributeName, val);

		}
		tu.clearProps();
		addAttributesToTu(tu, attributeMap);
	}

	/**
	 * Removal is an exact, case-sensitive key match, unlike renaming; rebuilding also collapses
	 * props of the same type to their last value.
	 */
	private void removeOneAttributeInTu(Tu tu, String attributeName) {
		Map<String, String> attributeMap = new LinkedHashMap<>();
		getAllAttributes(attributeMap, tu);
		if (attributeMap.containsKey(attributeName)) {
			attributeMap.remove(attributeName);
		}
		addAllAttributeToTu(attributeMap, tu);
	}

	private void removeOneAttributeInTuv(Tuv tuv, String attributeName) {
		Map<String, String> attributeMap = new LinkedHashMap<>();
		getAllAttributes(attributeMap, tuv);
		if (attributeMap.containsKey(attributeName)) {
			attributeMap.remove(attributeName);
		}
		addAllAttributeToTuv(attributeMap, tuv);
	}

	/**
	 * Values from the file overwrite existing props of the same type in place, and new types are
	 * appended after the existing ones.
	 */
	private void insertNewAttributes(Tu tu) {
		Map<String, String> attributeMap = new LinkedHashMap<>();
		getAllAttributes(attributeMap, tu);
		attributeMap.putAll(attributeOption.getNewAttributes());
		addAllAttributeToTu(attributeMap, tu);
	}

	/**
	 * Clears before re-adding so the map is the sole source of the result; blank names are
	 * dropped.
	 */
	private void addAllAttributeToTu(Map<String, String> attributeMap, Tu tu) {
		tu.clearProps();
		for (String attributeName : attributeMap.keySet()) {
			if (StringUtils.isNotBlank(attributeName)) {
				String attributeValue = attributeMap.get(attributeName);
				addPropToTu(tu, attributeName, attributeValue);
			}
		}
	}

	private void addAllAttributeToTuv(Map<String, String> attributeMap, Tuv tuv) {
		tuv.clearProps();
		for (String attributeName : attributeMap.keySet()) {
			if (StringUtils.isNotBlank(attributeName)) {
				String attributeValue = attributeMap.get(attributeName);
				addPropToTuv(tuv, attributeName, attributeValue);
			}
		}
	}

	/**
	 * Takes props from each TUV whose language matches the option locale case-insensitively; if
	 * both match, the target TUV's value wins for a shared type. They are appended without
	 * clearing the TU, so the TU can end up with two props of the same type.
	 */
	private void movePropsToTu(Tu tu, Tuv sourceTuv, Tuv targetTuv, String locale) {
		Map<String, String> attributesMap = new LinkedHashMap<>();
		String sourceLocale = sourceTuv.getLanguage();
		if (locale.equalsIgnoreCase(sourceLocale)) {
			getAllAttributes(attributesMap, sourceTuv);
			sourceTuv.clearProps();
		}

		String targetLocale = targetTuv.getLanguage();
		if (locale.equalsIgnoreCase(targetLocale)) {
			getAllAttributes(attributesMap, targetTuv);
			targetTuv.clearProps();
		}

		addAttributesToTu(tu, attributesMap);
	}

	private void addAttributesToTu(Tu tu, Map<String, String> attributesMap) {
		// Add all given attributes to the TU
		for (String attributeName : attributesMap.keySet()) {
			String attributeValue = attributesMap.get(attributeName);
			addPropToTu(tu, attributeName, attributeValue);
		}
	}

	/**
	 * Every prop must carry a type attribute, since its value becomes the key; repeated types keep
	 * the last text.
	 */
	private void getAllAttributes(Map<String, String> attributesMap, Tu tu) {
		for (Element prop : tu.getProps()) {
			Attribute contextAttribute = prop.attribute(TYPE);
			String key = contextAttribute.getValue();
			String val = prop.getText();
			attributesMap.put(key, val);
		}
	}

	private void getAllAttributes(Map<String, String> attributesMap, Tuv tuv) {
		for (Element prop : tuv.getProps()) {
			Attribute contextAttribute = prop.attribute(TYPE);
			String key = contextAttribute.getValue();
			String val = prop.getText();
			attributesMap.put(key, val);
		}
	}

	/**
	 * Builds the prop as XML text, escaping the name and the value so they cannot break the
	 * markup.
	 */
	private void addPropToTu(Tu tu, String attributeName, String attributeValue) {
		tu.addProp("<prop type=\"" + XmlUtils.encodeXmlEntitiesFull(attributeName) + "\">"
				+ XmlUtils.encodeXmlEntities(attributeValue) + "</prop>");
	}

	private void addPropToTuv(Tuv tuv, String attributeName, String attributeValue) {
		tuv.addProp("<prop type=\"" + XmlUtils.encodeXmlEntitiesFull(attributeName) + "\">"
				+ XmlUtils.encodeXmlEntities(attributeValue) + "</prop>");
	}

	/**
	 * Checksum props are appended next to the existing ones; props with blank names are skipped.
	 */
	private void insertChecksum(Tu tu) {
		Map<String, String> newAttributesMap = new LinkedHashMap<>();
		handleTuWithChecksum(tu, newAttributesMap);
		for (String attributeName : newAttributesMap.keySet()) {
			if (StringUtils.isNotBlank(attributeName)) {
				String attributeValue = newAttributesMap.get(attributeName);
				addPropToTu(tu, attributeName, attributeValue);
			}
		}
	}

	/**
	 * The last prop of each segment type is used. Blank text records "0"; otherwise the checksum
	 * is stored only if it is not empty. A TU without props gains nothing.
	 */
	private void handleTuWithChecksum(Tu tu, Map<String, String> newAttributesMap) {
		if (tu.getProps().isEmpty()) {
			return;
		}
		Element preProp = null;
		Element nextProp = null;
		for (Element prop : tu.getProps()) {
			Attribute contextAttribute = prop.attribute(TYPE);
			String attributeVal = contextAttribute.getValue();
			if (StringUtils.equals(PREV_MD5_SEGMENT, attributeVal)) {
				preProp = prop;
			}
			if (StringUtils.equals(NEXT_MD5_SEGMENT, attributeVal)) {
				nextProp = prop;
			}
		}

		if (preProp != null) {
			if (StringUtils.isBlank(preProp.getText())) {
				newAttributesMap.put(PREV_MD5_CHECKSUM, "0");
			} else {
				String prevMD5Checksum = getMd5Checksum(preProp);
				if (StringUtils.isNotEmpty(prevMD5Checksum)) {
					newAttributesMap.put(PREV_MD5_CHECKSUM, prevMD5Checksum);
				}
			}
		}

		if (nextProp != null) {
			if (StringUtils.isBlank(nextProp.getText())) {
				newAttributesMap.put(NEXT_MD5_CHECKSUM, "0");
			} else {
				String nextMD5Checksum = getMd5Checksum(nextProp);
				if (StringUtils.isNotEmpty(nextMD5Checksum)) {
					newAttributesMap.put(NEXT_MD5_CHECKSUM, nextMD5Checksum);
				}
			}
		}

	}

	/**
	 * Text starting with "<seg>" is parsed, converted in place to XLIFF form and flattened; other
	 * text is only lowercased and whitespace-collapsed. The UTF-8 bytes are hashed, and any
	 * failure leaves an empty result that the caller does not store.
	 */
	private String getMd5Checksum(Element prop) {
		String md5Checksum = "";
		String text = prop.getText().trim();
		String input;
		if (text.startsWith("<seg>")) {
			Element sourceElement = XmlParser.parseXml(text).getRootElement();
			converter.tmxToXliff(sourceElement);
			// replace placeable elements with their text
			input = getMd5ChecksumInput(sourceElement);
		} else {
			input = MD5_CHECKSUM_NORMALIZER.matcher(text.toLowerCase(srcLocale.getJdkLocale())).replaceAll(" ");
		}

		try {
			md5Checksum = Md5Checksum.createChecksum(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
		}
		return md5Checksum;

	}

	/**
	 * Text nodes are kept as they are and element children are replaced by their placeable text,
	 * while other node types are ignored. The result is lowercased with the source locale and
	 * whitespace-collapsed, so "Save", two spaces, "File" becomes "save file".
	 */
	private String getMd5ChecksumInput(Element elem) {
		PlaceableManager placeableManager = XliffUtils.createDefaultPlaceableManager();
		XliffPlaceableCreator creator = new XliffPlaceableCreator(placeableManager);
		StringBuffer sb = new StringBuffer();

		List<Node> nodes = elem.content();

		for (Node node : nodes) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				Text text = (Text) node;
				sb.append(text.getText());
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				TextHolder textHolder = ((PlaceableCreator) creator).createPlaceable((Element) node);
				sb.append(textHolder.getText());
			}
		}

		String result = sb.toString();
		result = result.toLowerCase(srcLocale.getJdkLocale());

		return MD5_CHECKSUM_NORMALIZER.matcher(result).replaceAll(" ");
	}

}
