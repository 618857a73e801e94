package org.brarimex.foundation3.tbx;

import java.util.List;

import org.dom4j.Element;
import org.brarimex.foundation3.placeables.TextHolder;

/**
 * A descrip element: its type attribute and its content.
 */
public class TbxDescription
		extends AbstractTbxElement {

	public TbxDescription(Element xmlElement) {
		super(xmlElement);
	}

	public List<TextHolder> getContent() {
		return TbxUtils.getContent(getXmlElement());
	}

	/**
	 * Null when the descrip has no type attribute.
	 */
	public String getType() {
		return getXmlElement().attributeValue(TbxAttribute.TYPE.attribute());
	}

	public void setContent(String value) {
		TbxUtils.setContent(getXmlElement(), value);
	}

	@Override
	protected void populatePredefinedAttributes(CustomAttributeHelper customAttributeHelper) {
		customAttributeHelper.getPreDefinedAttributes().add(TbxAttribute.TYPE.attribute());
	}
}
