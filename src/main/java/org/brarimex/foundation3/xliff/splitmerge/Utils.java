/*
 * Static tag-pairing helpers, plus builders that turn TextHolder lists into segment or whitespace
 * translatable content. Unlike the check of the same name in SegmentationUtils,
 * isTagIsolatedInSegment here is directional: an opening tag is paired only by a later tag with
 * its reference ID, and a closing tag only by an earlier one. findIsolatedClosingTags and the
 * content builders rely on that directional check, while findPairedOpenTags searches the whole
 * list.
 */
package org.brarimex.foundation3.xliff.splitmerge;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class Utils {

    /**
     * Finds all isolated closing tags
     *
     * @param content
     *            List of elements
     * @return Resulting list
     */
    public static List<TextHolder> findIsolatedClosingTags(List<TextHolder> content) {
        // A closing tag is kept when no tag with its reference ID comes before it; e.g. in [close
        // rid 2, open rid 2] the close is returned.
        List<TextHolder> isolatedOpenTags = new ArrayList<TextHolder>();

        for (TextHolder textHolder : content) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable placeable = (TypedPlaceable) textHolder;
                if (placeable.isClosingTag()
                        && isTagIsolatedInSegment(content, placeable)) {
                    isolatedOpenTags.add(placeable);
                }
            }
        }
        return isolatedOpenTags;
    }

    /**
     * For each closing tag, takes the first opening tag with the same reference ID anywhere in
     * segment, before or after it; closing tags without a match add nothing.
     */
    public static List<TextHolder> findPairedOpenTags(List<TextHolder> segment, List<TextHolder> closingTags) {
        List<TextHolder> openingTags = new ArrayList<TextHolder>();

        for (TextHolder textHolder : closingTags) {
            TypedPlaceable closingPlaceable = (TypedPlaceable) textHolder;
            for (TextHolder textHolderOpening : segment) {
                if (textHolderOpening instanceof TypedPlaceable) {
                    TypedPlaceable placeable = (TypedPlaceable) textHolderOpening;
                    if (placeable.isOpeningTag() &&
                            placeable.getReferenceId().equals(closingPlaceable.getReferenceId())) {
                        openingTags.add(placeable);
                        break;
                    }
                }

            }
        }
        return openingTags;
    }

    /**
     * The two public variants differ only in the content type handed to the builder.
     */
    public static TranslatableContentBuilder.TranslatableContent getSegmentTranslatableContentFromTextHolders(List<TextHolder> textHolders) {
        return getTranslatableContentFromTextHolders(textHolders, false);
    }

    public static TranslatableContentBuilder.TranslatableContent getWhitespaceTranslatableContentFromTextHolders(List<TextHolder> textHolders) {
        return getTranslatableContentFromTextHolders(textHolders, true);
    }

    /**
     * Checks if a tag is isolated inside a segment, i.e. if there isn't a tag
     * with the same reference ID. Checks only the tags that come after the
     * specified tag, if the tag is an opening tag, or before it if the tag is a
     * closing tag.
     * 
     * @param tag
     *            Tag to be checked.
     * @param segment
     *            Segment
     * @return true if the tag is unique, false otherwise
     */
    public static boolean isTagIsolatedInSegment(List<TextHolder> segment, TypedPlaceable tag) {
        String rid = tag.getReferenceId();
        if (StringUtils.isEmpty(rid)) {
            return false;
        }
        // The tag must be in the list, since the search compares by equals and fails past the end
        // if nothing matches; with duplicates, the position of the first equal element is used.
        int tagIndex = 0;
        while (!segment.get(tagIndex).equals(tag)) {
            tagIndex++;
        }

        // For closing types other than OPEN and CLOSE the whole list is scanned, the tag itself
        // included, so such a tag with a non-empty reference ID is never reported as isolated.
        int start = 0;
        int end = segment.size();
        if (tag.getClosingType() == PlaceableClosingType.OPEN) {
            start = tagIndex + 1;
        } else if (tag.getClosingType() == PlaceableClosingType.CLOSE) {
            end = tagIndex;
        }

        for (int i = start; i < end; i++) {
            TextHolder item = segment.get(i);
            if (item instanceof TypedPlaceable) {
                TypedPlaceable otherTag = (TypedPlaceable) item;
                if (rid.equals(otherTag.getReferenceId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Because the check is directional, in [close rid 1, open rid 1] both tags are added as
     * isolated, whereas the SegmentationUtils check would add both as paired; items with empty
     * text are dropped.
     */
    private static TranslatableContentBuilder.TranslatableContent getTranslatableContentFromTextHolders(List<TextHolder> textHolders,
            boolean isWhitespace) {
        TranslatableContentBuilder builder;
        if (isWhitespace) {
            builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.WHITESPACE);
        } else {
            builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        }
        for (TextHolder item : textHolders) {
            if (item instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) item;
                if (isTagIsolatedInSegment(textHolders, tag)) {
                    builder.addIsolatedPlaceable(tag);
                } else {
                    builder.addPlaceable(tag);
                }
            } else {
                if (StringUtils.isNotEmpty(item.getText())) {
                    builder.addText(item.getText());
                }
            }

        }
        return builder.getTranslatableContent();
    }

}
