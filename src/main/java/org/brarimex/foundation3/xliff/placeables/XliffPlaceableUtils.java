/*
 * Copies a typed placeable, keeping the revision and merged-paragraph subclasses and building a
 * plain TypedPlaceable for anything else. It then carries over the isolated flag, rid, equiv and
 * display texts and the required and fake flags.
 */
package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class XliffPlaceableUtils
{
    /**
     * A copy of the same class and values; the content is shared.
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
            // Any other subclass of TypedPlaceable comes back as a plain TypedPlaceable and loses
            // its subclass.
            copy = new TypedPlaceable(placeable.getClosingType(), placeable.getContent(), placeable.getType(),
                    placeable.getIndex());
        }
        // The dom4j element that the type handler sets on a placeable is not copied here.
        copy.setIsolated(placeable.isIsolated());
        copy.setReferenceId(placeable.getReferenceId());
        copy.setEquivText(placeable.getEquivText());
        copy.setDisplayText(placeable.getDisplayText());
        copy.setRequired(placeable.isRequired());
        copy.setFake(placeable.isFake());
        return copy;
    }
}
