/*
 * Static helpers that flatten paragraph content into TextHolder lists, test reference-ID pairing
 * of tags, and write lists back as paragraph segmentation or as segment targets. The isolation
 * checks here look in both directions: a tag counts as isolated only when no other placeable in
 * the list shares its reference ID. Both writers feed each item through an
 * XliffTranslatableContentBuilder, add each tag as isolated or paired according to
 * isTagIsolatedInSegment, and drop text items whose text is empty.
 */
package org.brarimex.foundation3.xliff.splitmerge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class SegmentationUtils {

    /**
     * Concatenates, segment by segment and in order, the before-whitespace, source and
     * after-whitespace content, giving the whole source side of the paragraph without targets.
     */
    public static ArrayList<TextHolder> getContentAsList(XliffParagraph paragraph) {
        final ArrayList<TextHolder> result = new ArrayList<TextHolder>();
        final XliffParagraph.XliffSegmentIterator segments = paragraph.getSegmentsIterator();
        final Iterator<?> iterator = segments.iterator();
        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment) iterator.next();
            result.addAll(XliffUtils.getContentAsList(segment.getBeforeWhitespace()));
            result.addAll(XliffUtils.getContentAsList(segment.getSource()));
            result.addAll(XliffUtils.getContentAsList(segment.getAfterWhitespace()));
        }
        return result;
    }

    /**
     * The tag itself is not skipped, so if the list contains the tag the result is false; an empty
     * or null reference ID also gives false.
     */
    public static boolean isTagIsolated(List<TypedPlaceable> placeables, TypedPlaceable tag) {
        String rid = tag.getReferenceId();
        if (StringUtils.isEmpty(rid)) {
            return false;
        }
        for (TypedPlaceable otherTag : placeables) {
            if (rid.equals(otherTag.getReferenceId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike isTagIsolated, items equal to the tag are skipped and non-placeable items are
     * ignored; e.g. [open rid 1, text, close rid 1] gives false for either tag, while [open rid 1,
     * text] gives true.
     */
    public static boolean isTagIsolatedInSegment(List<TextHolder> segment, TypedPlaceable tag) {
        String rid = tag.getReferenceId();
        if (StringUtils.isEmpty(rid)) {
            return false;
        }
        for (TextHolder item : segment) {
            if (tag.equals(item)) {
                continue;
            }
            if (!(item instanceof TypedPlaceable)) {
                continue;
            }
            TypedPlaceable otherTag = (TypedPlaceable) item;
            if (rid.equals(otherTag.getReferenceId())) {
                return false;
            }
        }
        return true;
    }

    public static void setParagraphSegments(XliffParagraph paragraph, List<List<TextHolder>> segments) {
        setParagraphSegments(paragraph, segments, false);
    }

    /**
     * Lists alternate by index, with even entries becoming whitespace and odd entries segments, so
     * five lists give whitespace, segment, whitespace, segment, whitespace. Isolation is judged
     * within each list alone, so a tag whose partner sits in another list is added as isolated.
     */
    public static void setParagraphSegments(XliffParagraph paragraph, List<List<TextHolder>> segments,
            boolean allowEmptySegment) {
        TranslatableContentBuilder.TranslatableContent[] newSegments = new TranslatableContentBuilder.TranslatableContent[segments.size()];
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            List<TextHolder> segment = segments.get(i);
            XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                    i % 2 == 0 ? TranslatableContentBuilder.TranslatableContentType.WHITESPACE
                            : TranslatableContentBuilder.TranslatableContentType.SEGMENT);
            for (TextHolder item : segment) {
                if (item instanceof TypedPlaceable) {
                    TypedPlaceable tag = (TypedPlaceable) item;
                    if (isTagIsolatedInSegment(segment, tag)) {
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
            newSegments[i] = builder.getTranslatableContent();
        }

        paragraph.updateSegmentation(newSegments, allowEmptySegment);
    }

    /**
     * Pairs targets with segments by position, one entry per segment rather than alternating as in
     * setParagraphSegments; a null entry leaves that segment's target unchanged, and a list
     * shorter than the segment count makes targets.get throw.
     */
    public static void setParagraphTargets(XliffParagraph paragraph, List<List<TextHolder>> targets) {
        XliffParagraph.XliffSegmentIterator segments = paragraph.getSegmentsIterator();
        int i = 0;
        while (segments.hasNext()) {
            XliffSegment segment = segments.next();
            List<TextHolder> target = targets.get(i);
            if (target != null) {
                XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                        TranslatableContentBuilder.TranslatableContentType.SEGMENT);
                for (TextHolder textHolder : target) {
                    if (textHolder instanceof TypedPlaceable) {
                        TypedPlaceable placeable = (TypedPlaceable) textHolder;
                        if (isTagIsolatedInSegment(target, placeable)) {
                            builder.addIsolatedPlaceable(placeable);
                        } else {
                            builder.addPlaceable(placeable);
                        }
                    } else {
                        if (StringUtils.isNotEmpty(textHolder.getText())) {
                            builder.addText(textHolder.getText());
                        }
                    }
                }
                segment.updateTarget(builder.getTranslatableContent());
            }
            i++;
        }
    }

}
