package org.brarimex.foundation3.placeables;

/**
 * The start and end markers of a tracked change; both have type x-revision.
 */
public enum RevisionPlaceableType implements PlaceableType
{
    REVISION_START, REVISION_END;

    private static final String TYPE = "x-revision"; //$NON-NLS-1$

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String index)
    {
        return new RevisionPlaceable(closingType, content, PlaceableTypeHolder.createInstance(TYPE), index);
    }

    /**
     * An opening marker with an empty revision info, or a closing one.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index)
    {
        return closingType == PlaceableClosingType.CLOSE ? createPlaceable(closingType, "</revision>", index) //$NON-NLS-1$
                : createPlaceable(closingType, index, new RevisionInfo());
    }

    /**
     * A marker whose content is the given revision info.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index, RevisionInfo info)
    {
        return createPlaceable(closingType, info.toText(), index);
    }
}
