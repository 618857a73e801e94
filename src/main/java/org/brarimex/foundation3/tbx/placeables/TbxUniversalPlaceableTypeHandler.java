/*
 * Turns a DOM placeable element into a TypedPlaceable whose type is the string given to the
 * constructor. The element name selects OPEN, CLOSE or STANDALONE, and IT elements take their side
 * from the pos attribute through createIsolatedTypedPlaceable. Content comes from one of three
 * sources. An empty element yields a placeable without content. An element containing sub children
 * yields content built with TbxPlaceableContentBuilder. Any other element yields its plain text.
 * Names not matched on a path return null.
 */
package org.brarimex.foundation3.tbx.placeables;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHandler;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.placeables.UniversalPlaceableType;
import org.brarimex.foundation3.tbx.TbxAttribute;
import org.brarimex.foundation3.xliff.XliffAttribute;

public class TbxUniversalPlaceableTypeHandler implements PlaceableTypeHandler {

	private String _type;

	public TbxUniversalPlaceableTypeHandler(String type) {
		_type = type;
	}

	@Override
	public boolean canHandleType(String type) {
		// Accepts every type, so this handler can serve as a catch-all.
		return true;
	}

	@Override
	public TypedPlaceable fromElement(Element element, String type,
			String index) {
		String elementName = element.getName();
		List<Node> nodes = element.content();
		boolean emptyElement = nodes.isEmpty();
		// Instantiating placeable related classes
		PlaceableContentBuilder placeableContentBuilder = new TbxPlaceableContentBuilder();
		PlaceableType placeableType = UniversalPlaceableType
				.createInstance(getType());
		// Set when any sub child is seen; it decides between structured content and the element's
		// plain text.
		boolean elementFound = false;

		// Processing empty placeable
		if (emptyElement) {
			// For empty elements only BPT, BX, PH, X, IT, EPT and EX are recognised. Others fall
			// through and end in null.
			if (elementName.equals(PlaceableTagName.BPT.tagName())
					|| elementName.equals(PlaceableTagName.BX.tagName())) {
				return placeableType.createPlaceable(PlaceableClosingType.OPEN,
						index);
			}

			if (elementName.equals(PlaceableTagName.PH.tagName())
					|| elementName.equals(PlaceableTagName.X.tagName())) {
				return placeableType.createPlaceable(
						PlaceableClosingType.STANDALONE, index);
			}

			if (elementName.equals(PlaceableTagName.IT.tagName())) {
				return createIsolatedTypedPlaceable(element, index, null, null,
						placeableType);
			}

			if (elementName.equals(PlaceableTagName.EPT.tagName())
					|| elementName.equals(PlaceableTagName.EX.tagName())) {
				return placeableType.createPlaceable(PlaceableClosingType.CLOSE,
						index);
			}
		}

		// Text and sub children are added in document order. Example: a bpt holding text "a", a
		// sub and text "b" gives holders [a, Sub, b].
		for (Node node : nodes) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				// addText throws on empty text, so a text node with no characters ends the parse
				// with an exception.
				placeableContentBuilder.addText(node.getText());
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getName();
				if (name.equals("sub")) {
					elementFound = true;
					Element subElement = (Element) node;
					// A sub without the id attribute is still recorded, with an empty id.
					if (subElement.attribute(XliffAttribute.SUBID.attribute()) != null) {
						placeableContentBuilder.addSubElement(subElement
								.attributeValue(XliffAttribute.SUBID
										.attribute()), null, null, null);
					} else {
						placeableContentBuilder.addSubElement("", null, null, null);
					}
				} else {
					// Any child element other than sub is rejected.
					throw new RuntimeException(
							Messages.getString("UniversalPlaceableTypeHandler.0")); //$NON-NLS-1$
				}
			}
		}

		PlaceableContentBuilder.PlaceableContent placeableContent = placeableContentBuilder
				.getPlaceableContent();

		// Processing not empty placeable
		if (elementFound) {
			// With subs present, only bpt, ph, it, ept and ex are recognised; bx and x with
			// content return null.
			if (elementName.equals(PlaceableTagName.BPT.tagName())) {
				return placeableType.createPlaceable(PlaceableClosingType.OPEN,
						placeableContent, index);
			}

			if (elementName.equals(PlaceableTagName.PH.tagName())) {
				return placeableType.createPlaceable(
						PlaceableClosingType.STANDALONE, placeableContent,
						index);
			}

			if (elementName.equals(PlaceableTagName.IT.tagName())) {
				return createIsolatedTypedPlaceable(element, index, null,
						placeableContent, placeableType);
			}

			if (elementName.equals(PlaceableTagName.EPT.tagName())
					|| elementName.equals(PlaceableTagName.EX.tagName())) {
				return placeableType.createPlaceable(
						PlaceableClosingType.CLOSE, placeableContent, index);
			}
		} else {
			// With no sub children, the element's text is used directly, and the holders added
			// above are not used.
			String elementText = element.getText();

			if (elementName.equals(PlaceableTagName.BPT.tagName())) {
				return placeableType.createPlaceable(PlaceableClosingType.OPEN,
						elementText, index);
			}

			if (elementName.equals(PlaceableTagName.PH.tagName())) {
				return placeableType.createPlaceable(
						PlaceableClosingType.STANDALONE, elementText, index);
			}

			if (elementName.equals(PlaceableTagName.IT.tagName())) {
				return createIsolatedTypedPlaceable(element, index, elementText,
						null, placeableType);
			}

			if (elementName.equals(PlaceableTagName.EPT.tagName())
					|| elementName.equals(PlaceableTagName.EX.tagName())) {
				return placeableType.createPlaceable(
						PlaceableClosingType.CLOSE, elementText, index);
			}
		}

		// Reached for element names not listed above.
		return null;
	}

	public String getType() {
		return _type;
	}

	/**
	 * Requires a pos attribute and maps "open" to OPEN and "close" to CLOSE; any other value
	 * throws. When both are given, text is used before structured content, and with neither the
	 * placeable is created empty.
	 */
	private TypedPlaceable createIsolatedTypedPlaceable(Element element,
			String index, String elementText,
			PlaceableContentBuilder.PlaceableContent content,
			PlaceableType placeableType) {
		Attribute posAttribute = element.attribute(TbxAttribute.POS
				.attribute());
		String posValue = null;

		if (posAttribute != null) {
			posValue = posAttribute.getValue();
		} else {
			throw new RuntimeException(
					Messages.getString("UniversalPlaceableTypeHandler.1")); //$NON-NLS-1$
		}

		if (posValue.equals("open")) {
			if (elementText != null) {
				return placeableType.createPlaceable(PlaceableClosingType.OPEN,
						elementText, index);
			} else if (content != null) {
				return placeableType.createPlaceable(PlaceableClosingType.OPEN,
						content, index);
			} else {
				return placeableType.createPlaceable(PlaceableClosingType.OPEN,
						index);
			}

		} else if (posValue.equals("close")) {
			if (elementText != null) {
				return placeableType.createPlaceable(PlaceableClosingType.CLOSE,
						elementText, index);
			} else if (content != null) {
				return placeableType.createPlaceable(PlaceableClosingType.CLOSE,
						content, index);
			} else {
				return placeableType.createPlaceable(PlaceableClosingType.CLOSE,
						index);
			}
		} else {
			// The message is formatted with the unrecognised pos value.
			throw new RuntimeException(String.format(
					Messages.getString("UniversalPlaceableTypeHandler.2"), //$NON-NLS-1$
					posValue));
		}
	}
}
