package org.brarimex.foundation3.placeables;

/**
 * A tracked-change marker (type x-revision); only the opening one has revision info.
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
