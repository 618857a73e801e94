package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class XliffPlaceableUtils
{
    private XliffPlaceableUtils()
    {
    }

    /**
     * A new placeable of the same class with the same values, so changing the copy leaves the
     * original as it is. The content is shared.
     */
    public static TypedPlaceable copyTypedPlaceable(TypedPlaceable placeable)
    {
        TypedPlaceable copy;
        if (placeable instanceof RevisionPlaceable)
        {
            copy = new RevisionPlaceable(placeable.getClosingType(), placeable.getContent(), placeable.getType(),
                    placeable.getIndex());
        }
        else if (placeable instanceof MergedParagraphPlaceable)
        {
            copy = new MergedParagraphPlaceable(placeable.getClosingType(), placeable.getContent(),
                    placeable.getType(), placeable.getIndex());
        }
        else
        {
            copy = new TypedPlaceable(placeable.getClosingType(), placeable.getContent(), placeable.getType(),
                    placeable.getIndex());
        }
        copy.setIsolated(placeable.isIsolated());
        copy.setReferenceId(placeable.getReferenceId());
        copy.setEquivText(placeable.getEquivText());
        copy.setDisplayText(placeable.getDisplayText());
        copy.setRequired(placeable.isRequired());
        copy.setFake(placeable.isFake());
        return copy;
    }
}
