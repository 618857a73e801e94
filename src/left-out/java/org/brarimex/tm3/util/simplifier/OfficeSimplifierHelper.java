/*
 * Finds markup tags at the start and end of a segment, held as a list of text holders, that can be
 * moved out, and moves them into neighbouring lists. A leading or trailing run is made of tags and
 * blank text up to the first non-blank text. A tag with a reference id may leave only when its
 * partner, the other tag with that id, sits in the opposite run or is missing from the segment.
 * The paired-tag finders answer that question for the two index scanners, which both public
 * methods use.
 */
package org.brarimex.tm3.util.simplifier;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class OfficeSimplifierHelper {

    /**
     * True when either end has a removable tag; an empty segment gives false.
     */
    public static boolean canRemoveTags(List<TextHolder> segments) {
        int beginIndex = getLeadingTagIndex(segments);
        int endIndex = getTrailingTagIndex(segments);

        return beginIndex == -1 && endIndex == -1 ? false : true;
    }

    /**
     * Walks backwards so removals never shift indices still to be visited. Leading holders go in
     * at before's original size and trailing ones at after's front, which keeps both runs in
     * order. For example, [t1, t2, "Hi", t3] with indices 1 and 3 puts t3 in after and t1, t2 in
     * before. When the runs overlap, as in a segment of tags alone, the leading branch wins and
     * every holder goes to before.
     */
    public static void removeSurroundingTags(List<TextHolder> segment, List<TextHolder> before, List<TextHolder> after) {
        int tagStart = getLeadingTagIndex(segment);
        int tagEnd = getTrailingTagIndex(segment);

        int startPos = before.size();
        for (int i = segment.size() - 1; i >= 0; i--) {
            if (tagStart > -1 && i <= tagStart) {
                before.add(startPos, segment.remove(i));
            } else if (tagEnd > -1 && i >= tagEnd) {
                after.add(0, segment.remove(i));
            }
        }
    }

    /**
     * A partner is a tag with the same reference id, ignoring case, and a different index. Returns
     * the partner if it is in the leading run and null if it exists only further in. With no
     * partner at all, it returns an empty TypedPlaceable as a non-null marker, which the caller
     * treats like a partner at the edge.
     */
    private static TypedPlaceable findPairedTagFromBegin(List<TextHolder> segment, String rid, String tagId) {
        for (int i = 0; i < segment.size(); i++) {
            TextHolder begin = segment.get(i);
            if (begin instanceof TypedPlaceable) {
                TypedPlaceable beginTag = ((TypedPlaceable) begin);
                if (StringUtils.isNotEmpty(beginTag.getReferenceId()) && !beginTag.getIndex().equalsIgnoreCase(tagId)
                        && beginTag.getReferenceId().equalsIgnoreCase(rid)) {
                    return beginTag;
                }
            } else if (!Text.isBlank(begin.getText())) {
                break;
            }
        }

        // Reached only when the leading run holds no partner; this pass searches the whole
        // segment.
        boolean founded = false;
        for (TextHolder holder : segment) {
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable beginTag = ((TypedPlaceable) holder);
                if (StringUtils.isNotEmpty(beginTag.getReferenceId()) && !beginTag.getIndex().equalsIgnoreCase(tagId)
                        && beginTag.getReferenceId().equalsIgnoreCase(rid)) {
                    founded = true;
                    break;
                }
            } else {
                continue;
            }
        }

        if (!founded) {
            return new TypedPlaceable(null, null, null);
        }

        return null;
    }

    /**
     * Same contract as findPairedTagFromBegin, with the trailing run scanned from the end.
     */
    private static TypedPlaceable findPairedTagFromEnd(List<TextHolder> segment, String referenceId, String tagId) {
        for (int i = segment.size() - 1; i >= 0; i--) {
            TextHolder end = segment.get(i);
            if (end instanceof TypedPlaceable) {
                TypedPlaceable endTag = ((TypedPlaceable) end);
                if (StringUtils.isNotEmpty(endTag.getReferenceId()) && !endTag.getIndex().equalsIgnoreCase(tagId)
                        && endTag.getReferenceId().equalsIgnoreCase(referenceId)) {
                    return endTag;
                }
            } else if (!Text.isBlank(end.getText())) {
                break;
            }
        }

        boolean founded = false;
        for (int i = segment.size() - 1; i >= 0; i--) {
            TextHolder end = segment.get(i);
            if (end instanceof TypedPlaceable) {
                TypedPlaceable endTag = ((TypedPlaceable) end);
                if (StringUtils.isNotEmpty(endTag.getReferenceId()) && !endTag.getIndex().equalsIgnoreCase(tagId)
                        && endTag.getReferenceId().equalsIgnoreCase(referenceId)) {
                    founded = true;
                }
            } else {
                continue;
            }
        }

        if (!founded) {
            return new TypedPlaceable(null, null, null);
        }

        return null;
    }

    /**
     * Index of the last tag in the leading run, before the first non-blank text, that may be
     * stripped: it has no reference id, or its partner is trailing or absent. Returns -1 if there
     * is none. A tag that fails the check stops the scan, so no later one can set the index.
     */
    private static int getLeadingTagIndex(List<TextHolder> segment) {
        int index = -1;
        for (int i = 0; i < segment.size(); i++) {
            TextHolder holder = segment.get(i);
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) holder;
                if (StringUtils.isEmpty(tag.getReferenceId())) {
                    index = i;
                } else {
                    // For [a, "Hi", b], where a and b share a reference id, b sits in the trailing
                    // run, so index becomes 0. With text after b, the finder returns null and the
                    // scan ends at -1.
                    if (findPairedTagFromEnd(segment, tag.getReferenceId(), tag.getIndex()) != null) {
                        index = i;
                    } else {
                        return index;
                    }
                }
            } else {
                if (!Text.isBlank(holder.getText())) {
                    return index;
                }
            }
        }

        return index;
    }

    /**
     * Mirror of getLeadingTagIndex for the trailing run; it too stops at the first tag whose
     * partner lies only inside the body.
     */
    private static int getTrailingTagIndex(List<TextHolder> segment) {
        int index = -1;
        for (int i = segment.size() - 1; i >= 0; i--) {
            TextHolder holder = segment.get(i);
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) holder;
                if (StringUtils.isEmpty(tag.getReferenceId())) {
                    index = i;
                } else {
                    TypedPlaceable beginPaired = findPairedTagFromBegin(segment, tag.getReferenceId(), tag.getIndex());
                    if (beginPaired != null) {
                        index = i;
                    } else {
                        return index;
                    }
                }
            } else {
                if (!Text.isBlank(holder.getText())) {
                    return index;
                }
            }
        }

        return index;
    }
}
