/*
 * Wraps a termNote element whose content can be replaced with plain text.
 */
package org.brarimex.foundation3.tbx;

import org.dom4j.Element;

/**
 * A termNote element (type attribute and text).
 */
public class TbxTermNote
		extends AbstractTbxElement {

	public TbxTermNote(Element xmlElement) {
		super(xmlElement);
	}

	public void setContent(String value) {
		TbxUtils.setContent(getXmlElement(), value);
	}

	@Override
	protected void populatePredefinedAttributes(CustomAttributeHelper customAttributeHelper) {
		// Listing type as predefined keeps it out of the custom attributes.
		customAttributeHelper.getPreDefinedAttributes().add(TbxAttribute.TYPE.attribute());
	}
}
