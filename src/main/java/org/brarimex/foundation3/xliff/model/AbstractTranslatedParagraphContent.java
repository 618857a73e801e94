/*
 * Base for contents merged from a paragraph's segments. It copies text holders into lists and
 * keeps, for the life of the instance, a set of rids already used, so an opening tag whose rid
 * repeats gets a fresh number. Passing the same opening tag twice renumbers it the second time.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Content joining all segments of a paragraph, with opening-tag rids made unique.
 */
public abstract class AbstractTranslatedParagraphContent extends AbstractXliffContent {

    private final Set<String> _usedRids = new HashSet<>();

    private int _nextRid = 1;

    protected AbstractTranslatedParagraphContent(XliffParagraph paragraph) {
        super(paragraph);
    }

    protected ArrayList<TextHolder> makeList(Iterable<TextHolder> textHolders) {
        ArrayList<TextHolder> result = new ArrayList<>();
        for (TextHolder textHolder : textHolders) {
            result.add(textHolder);
        }
        return result;
    }

    /**
     * Gives a reused rid a new value, on the opening tag and its closing tag.
     */
    protected void makePlaceableRidUnique(TypedPlaceable openingTag, List<TextHolder> segmentTextHolders) {
        String rid = openingTag.getReferenceId();
        // Null rids are left alone. add returns true on first use, and that rid is kept.
        if (rid == null || _usedRids.add(rid)) {
            return;
        }
        String newRid;
        // Counts up from the last tried number and skips values already taken; with {1, 2} used
        // and a repeated 1, the first rename yields 3.
        do {
            newRid = String.valueOf(_nextRid++);
        } while (!_usedRids.add(newRid));

        boolean afterOpening = false;
        // Only the first closing tag with the old rid after the opening tag, within the given
        // list, is renamed. A closing tag before it or outside the list keeps the old rid.
        for (TextHolder textHolder : segmentTextHolders) {
            if (textHolder == openingTag) {
                afterOpening = true;
            } else if (afterOpening && textHolder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) textHolder;
                if (tag.isClosingTag() && rid.equals(tag.getReferenceId())) {
                    tag.setReferenceId(newRid);
                    break;
                }
            }
        }
        openingTag.setReferenceId(newRid);
    }
}
