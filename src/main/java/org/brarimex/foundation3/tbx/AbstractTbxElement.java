/*
 * Wraps a dom4j element as a TBX node. Attribute reads and writes and XML output go straight to
 * the wrapped element, while custom attributes go through a CustomAttributeHelper that each
 * subclass seeds with its predefined attribute names.
 */
package org.brarimex.foundation3.tbx;

import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

abstract class AbstractTbxElement
		implements TbxElement {

	private CustomAttributeHelper _customAttributeHelper;
	private Map<String, String> _customAttributes;
	private Element _xmlElement;

	/**
	 * populatePredefinedAttributes runs here before _xmlElement is set and before any subclass
	 * constructor body, so overrides may use only the helper they receive, not the element or
	 * their own fields.
	 */
	public AbstractTbxElement(Element xmlElement) {
		_customAttributeHelper = new CustomAttributeHelper(this);
		populatePredefinedAttributes(getCustomAttributeHelper());
		_xmlElement = xmlElement;
		_customAttributes = getCustomAttributeHelper().getCustomAttributes();
	}

	@Override
	public void addAttribute(String name, String value) {
		_xmlElement.addAttribute(name, value);
	}

	@Override
	public void addCustomAttributes(Map<String, String> customAttributes) {
		getCustomAttributeHelper().addCustomAttributes(customAttributes);
	}

	@Override
	public List<Attribute> attributes() {
		return _xmlElement.attributes();
	}

	@Override
	public String attributeValue(String attributeName) {
		// Expects the attribute to be present; dom4j returns null for an absent attribute, so the
		// getValue call then fails.
		return _xmlElement.attribute(attributeName).getValue();
	}

	@Override
	public Map<String, String> getCustomAttributes() {
		return _customAttributes;
	}

	public String getMarkerID() {
		try {
			return getXmlElement().attributeValue(TbxAttribute.MARKER.attribute());

		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String getXml() {
		return _xmlElement.asXML();
	}

	protected abstract void populatePredefinedAttributes(CustomAttributeHelper customAttributeHelper);

	private CustomAttributeHelper getCustomAttributeHelper() {
		return _customAttributeHelper;
	}

	protected Element getXmlElement() {
		return _xmlElement;
	}
}
