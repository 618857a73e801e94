package org.brarimex.foundation3.tbx;

import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;

/**
 * A TBX element (term entry, language set, term, description, note) backed by a dom4j element.
 */
public interface TbxElement {

	void addAttribute(String name, String value);

	/**
	 * Writes each attribute to the element and records it among the custom attributes.
	 */
	void addCustomAttributes(Map<String, String> customAttributes);

	List<Attribute> attributes();

	String attributeValue(String attributeName);

	/**
	 * The element's attributes other than the predefined ones of its kind, keyed by qualified name.
	 */
	Map<String, String> getCustomAttributes();

	String getXml();
}
