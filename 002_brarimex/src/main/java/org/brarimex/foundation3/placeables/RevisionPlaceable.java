package org.brarimex.foundation3.placeables;

/**
 * A tracked-change marker (type x-revision). The opening marker carries the revision info as its
 * content; the closing one has none.
 */
public class RevisionPlaceable extends TypedPlaceable
{
    private RevisionInfo _revisionInfo;

    public RevisionPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index)
    {
        super(closingType, content, type, index);
        if (closingType == PlaceableClosingType.OPEN)
        {
            _revisionInfo = RevisionInfo.fromText(getText());
        }
    }

    /**
     * Null for a closing marker.
     */
    public RevisionInfo getRevisionInfo()
    {
        return _revisionInfo;
    }
}
