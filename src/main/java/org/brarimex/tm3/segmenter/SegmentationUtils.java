package org.brarimex.tm3.segmenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * Helpers that flatten a paragraph into tokens and rebuild its segments and targets from token
 * lists.
 */
public class SegmentationUtils {

    /**
     * Returns a list of text domain objects for a paragraph.
     * Includes the whitespace before and after each segment.
     * 
     * @param paragraph to get content from
     * @return the content as a list of text domain objects
     */
    public static List<TextHolder> getContentAsList(XliffParagraph paragraph) {

        List<TextHolder> result = new ArrayList<>();

        XliffParagraph.XliffSegmentIterator segments = paragraph.getSegmentsIterator();
        Iterator iterator = segments.iterator();
        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment) iterator.next();
            // Before-whitespace, source and after-whitespace are appended in that order per
            // segment, so the list covers the paragraph text from start to end.
            result.addAll(XliffUtils.getContentAsList(segment.getBeforeWhitespace()));
            result.addAll(XliffUtils.getContentAsList(segment.getSource()));
            result.addAll(XliffUtils.getContentAsList(segment.getAfterWhitespace()));
        }

        return result;
    }

    /**
     * Looks for another tag with the same rid as the given tag. Returns true
     * if none is found, false if one is found or the tag has no rid.
     * 
     * @param segment the sequence of tokens that includes the tag
     * @param tag the tag to check
     * @return whether the tag is isolated in the segment
     */
    public static boolean isTagIsolatedInSegment(List<TextHolder> segment, TypedPlaceable tag) {
        boolean result = true;
        String rid = tag.getReferenceId();
        // A tag without a reference id counts as not isolated, so callers add it as a paired
        // placeable.
        if (StringUtils.isEmpty(rid)) {
            return false;
        }

        int max = segment.size();
        for (int i = 0; i < max; i++) {
            TextHolder obj = segment.get(i);
            // Any token equal to the tag is skipped, so an equal duplicate is never counted as its
            // partner.
            if (!tag.equals(obj)) {
                if (obj instanceof TypedPlaceable) {
                    TypedPlaceable otherTag = (TypedPlaceable) obj;
                    if (rid.equals(otherTag.getReferenceId())) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resegments given paragraph using given segments as new segments.
     * Even-indexed entries become whitespace, odd-indexed ones segments.
     * 
     * @param paragraph The paragraph to resegment
     * @param segments The segments to use.
     */
    public static void setParagraphSegments(XliffParagraph paragraph, List<List<org.brarimex.foundation3.placeables.TextHolder>> segments) {
        TranslatableContentBuilder.TranslatableContentType tcType;
        // Entries must alternate whitespace and segment starting with whitespace at index 0, e.g.
        // five lists give ws, seg, ws, seg, ws.
        TranslatableContentBuilder.TranslatableContent[] newSegments = new TranslatableContentBuilder.TranslatableContent[segments.size()];
        int maxi = segments.size();
        for (int i = 0; i < maxi; i++) {
            List<TextHolder> segment = segments.get(i);
            tcType = i % 2 == 0
                    ? TranslatableContentBuilder.TranslatableContentType.WHITESPACE
                    : TranslatableContentBuilder.TranslatableContentType.SEGMENT;

            XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(tcType);
            int maxj = segment.size();
            for (int j = 0; j < maxj; j++) {
                TextHolder obj = segment.get(j);
                if (obj instanceof TypedPlaceable) {
                    TypedPlaceable tag = (TypedPlaceable) obj;
                    // Isolation is judged within this list only, so a tag whose partner sits in
                    // another segment is added as isolated.
                    if (isTagIsolatedInSegment(segment, tag)) {
                        builder.addIsolatedPlaceable(tag);
                    } else {
                        builder.addPlaceable(tag);
                    }
                } else if (StringUtils.isNotEmpty(obj.getText())) {
                    builder.addText(obj.getText());
                }
            }

            newSegments[i] = builder.getTranslatableContent();
        }
        // Replaces the paragraph's whole segmentation with the contents built above.
        paragraph.updateSegmentation(newSegments);
    }

    /**
     * Sets the targets of the paragraph's segments; null entries are skipped.
     * 
     * @param paragraph the paragraph
     * @param targets the targets, one per segment
     */
    public static void setParagraphTargets(XliffParagraph paragraph, List<List<TextHolder>> targets) {
        // Targets are matched to segments by position; the list needs at least one entry per
        // segment, or get throws IndexOutOfBoundsException.
        int i = 0;
        XliffParagraph.XliffSegmentIterator segments = paragraph.getSegmentsIterator();
        while (segments.hasNext()) {
            XliffSegment segment = segments.next();
            List<TextHolder> target = targets.get(i);
            // A null entry leaves that segment's existing target unchanged.
            if (target != null) {
                XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
                for (TextHolder textHolder : target) {
                    if (textHolder instanceof TypedPlaceable) {
                        TypedPlaceable placeable = (TypedPlaceable) textHolder;
                        if (isTagIsolatedInSegment(target, placeable)) {
                            builder.addIsolatedPlaceable(placeable);
                        } else {
                            builder.addPlaceable(placeable);
                        }
                    } else if (StringUtils.isNotEmpty(textHolder.getText())) {
                        builder.addText(textHolder.getText());
                    }
                }
                segment.updateTarget(builder.getTranslatableContent());
            }
            i++;
        }
    }

    /**
     * Record the simplifier in the XLIFF document.
     * 
     * @param para the paragraph
     * @param strategy the simplifier
     */
    public static void recordSimplifier(XliffParagraph para, SegmentSimplifierStrategy strategy) {
        XliffDocument doc = para.getDocument();
        // A paragraph with no document records nothing.
        if (doc == null) {
            return;
        }
        // A null strategy clears the recorded simplifier type.
        doc.setSimplifier(strategy != null
                ? strategy.getType()
                : null);
    }
}
