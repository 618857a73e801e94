/*
 * Builds typed placeables from XLIFF inline elements for a fixed set of placeable types given at
 * construction. fromElement finds the requested type and derives the closing kind from the element
 * name, using pos for it elements. It then gathers the element's sub elements and text into
 * placeable content, and copies the rid, equiv and display texts and the required and fake flags
 * onto the result. An unknown type, an unknown tag name, or an it element whose pos is neither
 * open nor close throws XliffTranslatableContentException with a localized message.
 */
package org.brarimex.foundation3.xliff.placeables;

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
import org.brarimex.foundation3.xliff.XliffAttribute;

/**
 * Reads the XLIFF inline elements (bpt, ept, bx, ex, it, ph, x) of the given types.
 */
public class XliffPlaceableTypeHandler implements PlaceableTypeHandler
{
    /**
     * findType walks this array in order and the first type whose name equals the requested one
     * wins, so a later duplicate is never reached.
     */
    private final PlaceableType[] _types;

    public XliffPlaceableTypeHandler(PlaceableType... types)
    {
        _types = types;
    }

    @Override
    public boolean canHandleType(String type)
    {
        return findType(type) != null;
    }

    @Override
    public TypedPlaceable fromElement(Element element, String type, String index)
    {
        PlaceableType placeableType = findType(type);
        if (placeableType == null)
        {
            // This is reached exactly when canHandleType would return false for the same type.
            throw new XliffTranslatableContentException(String.format(
                    Messages.getString("XliffPlaceableTypeHandler.0"), type)); //$NON-NLS-1$
        }
        String name = element.getName();
        boolean isolated = PlaceableTagName.IT.tagName().equals(name);
        PlaceableClosingType closingType;
        if (isolated)
        {
            // it is the only tag whose closing kind depends on an attribute: pos open gives OPEN,
            // close gives CLOSE, and anything else, including a missing pos, throws.
            String pos = element.attributeValue(XliffAttribute.POS.attribute());
            if ("open".equals(pos)) //$NON-NLS-1$
            {
                closingType = PlaceableClosingType.OPEN;
            }
            else if ("close".equals(pos)) //$NON-NLS-1$
            {
                closingType = PlaceableClosingType.CLOSE;
            }
            else
            {
                throw new XliffTranslatableContentException(String.format(
                        Messages.getString("XliffPlaceableTypeHandler.1"), pos)); //$NON-NLS-1$
            }
        }
        else if (PlaceableTagName.BPT.tagName().equals(name) || PlaceableTagName.BX.tagName().equals(name))
        {
            closingType = PlaceableClosingType.OPEN;
        }
        else if (PlaceableTagName.EPT.tagName().equals(name) || PlaceableTagName.EX.tagName().equals(name))
        {
            closingType = PlaceableClosingType.CLOSE;
        }
        else if (PlaceableTagName.PH.tagName().equals(name) || PlaceableTagName.X.tagName().equals(name))
        {
            closingType = PlaceableClosingType.STANDALONE;
        }
        else
        {
            throw new XliffTranslatableContentException(String.format(
                    Messages.getString("XliffPlaceableTypeHandler.2"), name)); //$NON-NLS-1$
        }

        PlaceableContentBuilder builder = new XliffPlaceableContentBuilder();
        // Only direct children are read, in document order: text and CDATA are appended, element
        // children other than sub are dropped, and a sub passes on only its subid, datatype and
        // ctype, not its inner text.
        for (Node node : (List<Node>) element.content())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element sub = (Element) node;
                if ("sub".equals(sub.getName())) //$NON-NLS-1$
                {
                    builder.addSubElement(sub.attributeValue(XliffAttribute.SUBID.attribute()),
                            sub.attributeValue(XliffAttribute.DATATYPE.attribute()),
                            sub.attributeValue(XliffAttribute.CTYPE.attribute()));
                }
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                builder.addText(node.getText());
            }
        }

        TypedPlaceable placeable = placeableType.createPlaceable(closingType, builder.getPlaceableContent(), index);
        // The isolated flag is true for every it element, whatever its pos, and false for every
        // other tag.
        placeable.setIsolated(isolated);
        placeable.setReferenceId(element.attributeValue(XliffAttribute.REFERENCE_ID.attribute()));
        placeable.setEquivText(attributeValue(element, XliffAttribute.EQUIVALENT_TEXT.attribute()));
        // The gs4tr display text takes precedence, and the plain display-text attribute is read
        // only when the gs4tr one is absent.
        String displayText = attributeValue(element, XliffAttribute.GS4TR_DISPLAY_TEXT.attribute());
        placeable.setDisplayText(displayText != null ? displayText
                : attributeValue(element, XliffAttribute.DISPLAY_TEXT.attribute()));
        placeable.setRequired(isTrue(element, XliffAttribute.GS4TR_PLACEABLE_REQUIRED, XliffAttribute.PLACEABLE_REQUIRED));
        placeable.setFake(isTrue(element, XliffAttribute.GS4TR_PLACEABLE_FAKE, XliffAttribute.PLACEABLE_FAKE));
        placeable.setPlaceableElement(element);
        return placeable;
    }

    private PlaceableType findType(String type)
    {
        for (PlaceableType placeableType : _types)
        {
            if (placeableType.getType().equals(type))
            {
                return placeableType;
            }
        }
        return null;
    }

    /**
     * The first attribute decides whenever it is present, even when its value is not true, and the
     * second is read only when the first is absent. Boolean.parseBoolean gives false for null and
     * for anything other than a case-insensitive true.
     */
    private static boolean isTrue(Element element, XliffAttribute first, XliffAttribute second)
    {
        String value = attributeValue(element, first.attribute());
        return Boolean.parseBoolean(value != null ? value : attributeValue(element, second.attribute()));
    }

    /**
     * Also by qualified name: dom4j knows a parsed prefixed attribute by its local name.
     */
    static String attributeValue(Element element, String name)
    {
        // The plain lookup runs first, and the scan over all attributes runs only when it finds
        // nothing. The scan returns the first attribute whose prefix:local name equals the given
        // name.
        String value = element.attributeValue(name);
        if (value == null)
        {
            for (Attribute attribute : (List<Attribute>) element.attributes())
            {
                if (name.equals(attribute.getQualifiedName()))
                {
                    return attribute.getValue();
                }
            }
        }
        return value;
    }
}
