package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.DefaultPlaceableContentBuilder;

/**
 * Placeable content whose sub elements keep their XLIFF datatype, ctype and paragraph id.
 */
public class XliffPlaceableContentBuilder extends DefaultPlaceableContentBuilder
{
    @Override
    public void addSubElement(String subId, String datatype, String type, String paragraphId)
    {
        add(new XliffSub(subId, datatype, type, paragraphId));
    }
}
