/*
 * Turns a dom4j XLIFF inline element into a typed placeable by first settling its type and then
 * passing the element to the manager's handler for that type. When the element has no ctype but
 * has a rid, the type comes from the rid map of openings this instance has already created.
 * Failing that, it comes from a depth-first search of each ancestor's subtree for a matching
 * opening bpt, bx or open it that carries a ctype. The map fills only as opening placeables are
 * created, so one instance keeps state across calls and their order matters.
 */
package org.brarimex.foundation3.xliff.placeables;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.brarimex.foundation3.placeables.PlaceableCreator;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffUtils;

/**
 * A closing element without ctype takes the type of the opening one with its rid, else x-unknown.
 */
public class XliffPlaceableCreator implements PlaceableCreator
{
    private static final String UNKNOWN_TYPE = "x-unknown"; //$NON-NLS-1$

    private final PlaceableManager _manager;

    /** rid to type of the opening placeables created so far */
    private final Map<String, String> _openedTypes = new HashMap<String, String>();

    /**
     * A null manager means the default XLIFF placeable types.
     */
    public XliffPlaceableCreator(PlaceableManager manager)
    {
        _manager = manager != null ? manager : XliffUtils.createDefaultPlaceableManager();
    }

    @Override
    public TypedPlaceable createPlaceable(Element element)
    {
        String rid = element.attributeValue(XliffAttribute.REFERENCE_ID.attribute());
        String type = element.attributeValue(XliffAttribute.CTYPE.attribute());
        if (type == null && rid != null)
        {
            type = _openedTypes.get(rid);
            // Each step up widens the search to a larger subtree, so the nearest enclosing
            // ancestor that holds a matching opening decides the type.
            for (Element parent = element.getParent(); type == null && parent != null; parent = parent.getParent())
            {
                type = findOpeningType(parent, rid);
            }
        }
        if (type == null)
        {
            type = UNKNOWN_TYPE;
        }
        String index = element.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute());
        TypedPlaceable placeable = _manager.getPlaceableTypeHandler(type).fromElement(element, type, index);
        // Only openings that have a rid are recorded, and a later opening with the same rid
        // overwrites the earlier type.
        if (placeable != null && placeable.isOpeningTag() && rid != null)
        {
            _openedTypes.put(rid, type);
        }
        return placeable;
    }

    /**
     * The ctype of the first bpt, bx or opening it below parent with the given rid.
     */
    private String findOpeningType(Element parent, String rid)
    {
        for (Element child : (List<Element>) parent.elements())
        {
            String name = child.getName();
            boolean opening = PlaceableTagName.BPT.tagName().equals(name) || PlaceableTagName.BX.tagName().equals(name)
                    || (PlaceableTagName.IT.tagName().equals(name)
                            && "open".equals(child.attributeValue(XliffAttribute.POS.attribute()))); //$NON-NLS-1$
            String type = child.attributeValue(XliffAttribute.CTYPE.attribute());
            if (opening && type != null && rid.equals(child.attributeValue(XliffAttribute.REFERENCE_ID.attribute())))
            {
                return type;
            }
            type = findOpeningType(child, rid);
            if (type != null)
            {
                return type;
            }
        }
        return null;
    }
}
