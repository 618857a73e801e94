package org.brarimex.foundation3.tbx;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

/**
 * Element-level helpers shared by the TBX wrappers.
 */
public class TbxUtils {

	/**
	 * Appends the markup of content (text and placeable elements) to element.
	 */
	public static void addContentToElement(Element element, TranslatableContentBuilder.TranslatableContent content) {
		Document fragment;
		try {
			fragment = DocumentHelper.parseText("<c>" + content.getContent() + "</c>");
		} catch (DocumentException e) {
			throw new RuntimeException(Messages.getString("TbxUtils.1"), e);
		}
		List<Node> nodes = fragment.getRootElement().content();
		for (Node node : nodes.toArray(new Node[nodes.size()])) {
			element.add(node.detach());
		}
	}

	/**
	 * Adds a descrip holding value (or content when null); beforeTerms puts it before the first tig or ntig.
	 */
	public static TbxDescription addDescription(Element parent, String type, String value,
			TranslatableContentBuilder.TranslatableContent content, boolean beforeTerms) {
		Element description = DocumentHelper.createElement(TbxTag.DESCRIPTION.tag());
		description.addAttribute(TbxAttribute.TYPE.attribute(), type);
		if (value != null) {
			description.addText(value);
		} else if (content != null) {
			addContentToElement(description, content);
		} else {
			throw new RuntimeException(Messages.getString("TbxUtils.0"));
		}
		List<Node> children = parent.content();
		int index = children.size();
		if (beforeTerms) {
			for (int i = 0; i < children.size(); i++) {
				String name = children.get(i).getName();
				if (TbxTag.TIG.tag().equals(name) || TbxTag.NTIG.tag().equals(name)) {
					index = i;
					break;
				}
			}
		}
		children.add(index, description);
		return new TbxDescription(description);
	}

	/**
	 * The element's text and placeables in document order.
	 */
	static List<TextHolder> getContent(Element element) {
		return new TbxPlaceableHelper().convertElementContentToTextHolderList(element.content());
	}

	/**
	 * Replaces the whole content (text and placeables) by the plain value; null leaves it empty.
	 */
	static void setContent(Element element, String value) {
		element.clearContent();
		if (value != null) {
			element.addText(value);
		}
	}
}
