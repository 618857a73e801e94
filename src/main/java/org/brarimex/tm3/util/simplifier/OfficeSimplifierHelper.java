/*
 * Splits tag placeables off both ends of a segment held as a list of TextHolder items, leaving the
 * inner text. getLeadingTagIndex and getTrailingTagIndex find how far a run of placeables and
 * blank text reaches from each end. They ask the findPairedTag methods whether a placeable's
 * partner lies in the opposite run; a partner has the same reference ID, ignoring case, and a
 * different index. canRemoveTags reports whether either run exists, and removeSurroundingTags
 * moves both runs into the caller's before and after lists, changing the segment in place.
 */
package org.brarimex.tm3.util.simplifier;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Small Helper Utility to check if we have opening tags in the begining of the
 * segment and closing tags in the end of the segment Usually it's result of
 * simplifier plugins.
 */

public class OfficeSimplifierHelper {

    /**
     * Example: [tag without reference ID, "Hi"] gives leading index 0, so true; a segment that
     * starts and ends with non-blank text gives -1 twice, so false.
     */
    public static boolean canRemoveTags(List<TextHolder> segments) {
        int beginIndex = OfficeSimplifierHelper.getLeadingTagIndex(segments);
        int endIndex = OfficeSimplifierHelper.getTrailingTagIndex(segments);
        return beginIndex != -1 || endIndex != -1;
    }

    /**
     * Both indexes are computed on the unchanged segment before any removal. Example: [tagA(r1),
     * "Hello", tagB(r1)] puts tagA in before and tagB in after, leaving only "Hello".
     */
    public static void removeSurroundingTags(List<TextHolder> segment, List<TextHolder> before, List<TextHolder> after) {
        int tagStart = OfficeSimplifierHelper.getLeadingTagIndex(segment);
        int tagEnd = OfficeSimplifierHelper.getTrailingTagIndex(segment);
        // add elements to the list in the reverse order
        int startPos = before.size();
        // Walking from the end means each remove(i) only shifts later items, so the lower indexes
        // still point at the items they were computed for.
        for (int i = segment.size() - 1; i >= 0; i--) {
            if (tagStart > -1 && i <= tagStart) {
                // Inserting each earlier item at the same startPos keeps the run in its original
                // order after what before already held, as add(0, ...) does for after. Where the
                // runs overlap, this branch takes the item.
                before.add(startPos, segment.remove(i));
            } else if (tagEnd > -1 && i >= tagEnd) {
                after.add(0, segment.remove(i));
            }
        }
    }

    /**
     * Returns a partner found in the run of placeables and blank text at the start. Otherwise it
     * returns null if a partner sits further in, or an empty placeable if there is none; callers
     * only test for null.
     */
    public static TypedPlaceable findPairedTagFromBegin(List<TextHolder> segment, String rid, String tagId) {
        for (TextHolder begin : segment) {
            if (begin instanceof TypedPlaceable) {
                TypedPlaceable beginTag = (TypedPlaceable) begin;
                if (StringUtils.isNotEmpty(beginTag.getReferenceId()) && !beginTag.getIndex().equalsIgnoreCase(tagId) &&
                        beginTag.getReferenceId().equalsIgnoreCase(rid)) {
                    return beginTag;
                }
            } else {
                if (!Text.isBlank(begin.getText())) {
                    break;
                }
            }
        }

        // Reached only when the first run held no partner; this full scan chooses between null and
        // the empty placeable.
        boolean founded = false;
        for (TextHolder holder : segment) {
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable beginTag = (TypedPlaceable) holder;
                if (StringUtils.isNotEmpty(beginTag.getReferenceId()) && !beginTag.getIndex().equalsIgnoreCase(tagId) &&
                        beginTag.getReferenceId().equalsIgnoreCase(rid)) {
                    founded = true;
                    break;
                }
            }
        }

        if (!founded) {
            return new TypedPlaceable(null, null, null);
        }
        return null;
    }

    /**
     * Mirror of findPairedTagFromBegin, checking the run at the end of the segment.
     */
    public static TypedPlaceable findPairedTagFromEnd(List<TextHolder> segment, String referenceId, String tagId) {
        for (int i = segment.size() - 1; i >= 0; i--) {
            TextHolder end = segment.get(i);
            if (end instanceof TypedPlaceable) {
                TypedPlaceable endTag = (TypedPlaceable) end;
                if (StringUtils.isNotEmpty(endTag.getReferenceId()) && !endTag.getIndex().equalsIgnoreCase(tagId) &&
                        endTag.getReferenceId().equalsIgnoreCase(referenceId)) {
                    return endTag;
                }

            } else {
                if (!Text.isBlank(end.getText())) {
                    break;
                }
            }
        }

        boolean founded = false;
        for (int i = segment.size() - 1; i >= 0; i--) {
            TextHolder end = segment.get(i);
            if (end instanceof TypedPlaceable) {
                TypedPlaceable endTag = (TypedPlaceable) end;
                if (StringUtils.isNotEmpty(endTag.getReferenceId()) && !endTag.getIndex().equalsIgnoreCase(tagId) &&
                        endTag.getReferenceId().equalsIgnoreCase(referenceId)) {
                    founded = true;
                    break;
                }

            }
        }
        if (!founded) {
            return new TypedPlaceable(null, null, null);
        }
        return null;
    }

    /**
     * Index of the last placeable before the first non-blank text that has no reference ID, or
     * whose partner sits in the trailing run or nowhere. Blank text does not stop the scan, but a
     * placeable whose partner lies inside the text does; -1 means none.
     */
    private static int getLeadingTagIndex(List<TextHolder> segment) {
        int index = -1;
        for (int i = 0; i < segment.size(); i++) {
            TextHolder holder = segment.get(i);
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) holder;
                if (StringUtils.isEmpty(tag.getReferenceId())) {
                    index = i;
                } else if (findPairedTagFromEnd(segment, tag.getReferenceId(), tag.getIndex()) != null) {
                    index = i;
                } else {
                    break;
                }
            } else if (!Text.isBlank(holder.getText())) {
                break;
            }
        }
        return index;
    }

    /**
     * Mirror of getLeadingTagIndex, scanning from the end.
     */
    private static int getTrailingTagIndex(List<TextHolder> segment) {
        int index = -1;
        for (int i = segment.size() - 1; i >= 0; i--) {
            TextHolder holder = segment.get(i);
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) holder;
                if (StringUtils.isEmpty(tag.getReferenceId())) {
                    index = i;
                } else if (findPairedTagFromBegin(segment, tag.getReferenceId(), tag.getIndex()) != null) {
                    index = i;
                } else {
                    break;
                }
            } else if (!Text.isBlank(holder.getText())) {
                break;
            }
        }
        return index;
    }
}
