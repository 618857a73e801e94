/*
 * Splits one XLIFF segment in two, or merges it with the segment that follows, and rebuilds the
 * whole paragraph each time. Both operations walk the paragraph's segments and build a flat source
 * list that alternates whitespace and segment content, starting and ending with whitespace. They
 * also build a target list with one entry per segment, holding null where a segment has no target.
 * The affected segment is re-cut by a simplifier strategy, and its output lists are mapped back
 * onto whitespace and segment slots. Placeable IDs and RefIDs are then renumbered and both lists
 * are written back through SegmentationUtils. Merging a paragraph's last segment takes its partner
 * from another paragraph through MergeAcrossParagraphHelper and marks the paragraph as merged.
 */
package org.brarimex.tm3.segmenter.splitmerge;

import static org.brarimex.foundation3.xliff.XliffUtils.getContentAsList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffWhitespace;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.segmenter.SegmentationUtils;
import org.brarimex.tm3.segmenter.SegmenterFactory;

/**
 * Every merge or split call overwrites the simplifier and helper fields, so an instance carries
 * state from one call to the next.
 */
public class SplitMerger {

    /**
     * Simplifier applied to the single merged list; it is rebuilt from the pivot's document
     * settings at every merge.
     */
    private SegmentSimplifierStrategy _mergeSimplifier;

    /**
     * Simplifier applied to the two halves of a split; it is rebuilt with an empty configuration
     * at every split.
     */
    private SegmentSimplifierStrategy _splitSimplifier;

    /**
     * Assigned only when the pivot is the last segment of its paragraph, and merge reads it only
     * in that case.
     */
    private MergeAcrossParagraphHelper _acrossParagraphHelper;

    public SplitMerger() {
    }

    public SplitMerger(Configuration config) {
        setConfiguration(config);
    }

    /**
     * Method MERGES with NEXT (source and target)
     * 
     * @param pivotSegment XliffSegment
     */
    public void merge(XliffSegment pivotSegment) throws SplitMergeException {
        XliffParagraph paragraph = pivotSegment.getParagraph();
        boolean lastParagraphSegment = false;

        if (paragraph == null) {
            throw new SplitMergeException(Messages.getString("SplitMerger.0")); //$NON-NLS-1$
        }

        PhantomTagConverter phantom = new PhantomTagConverter();

        // Isolated tags are converted before any content is copied, and breakIsolated reverses
        // this at the end, so the two calls must stay around the rebuilding.
        phantom.unbreakIsolated(paragraph);

        initMergeSimplifier(paragraph.getDocument());

        // When no segment follows the pivot in this paragraph, the partner comes from the helper
        // instead of the iterator. The flag also enables placeable pruning and the single-item
        // target rule below.
        if (isLastParagraphSegment(pivotSegment)) {
            setAcrossParagraphHelper(new MergeAcrossParagraphHelper(paragraph, getMergeSimplifier()));
            getAcrossParagraphHelper().initializeSegmentForMerge();

            lastParagraphSegment = true;
        }

        // Flat source layout is whitespace, segment, whitespace, ..., whitespace, so n segments
        // give 2n+1 entries, while targets holds n entries aligned with the segments.
        List<List<TextHolder>> segments = new ArrayList<List<TextHolder>>();

        // Collects the gap between two segments: the previous segment's after-whitespace followed
        // by the current segment's before-whitespace.
        List<TextHolder> wsContent = new ArrayList<TextHolder>();
        List<TextHolder> targetContent = new ArrayList<TextHolder>();
        List<List<TextHolder>> targets = new ArrayList<List<TextHolder>>();

        XliffParagraph.XliffSegmentIterator it = paragraph.getSegmentsIterator();

        while (it.hasNext()) {
            XliffSegment segment = it.next();
            List<TextHolder> segmentContent = new ArrayList<TextHolder>();

            XliffWhitespace ws = segment.getBeforeWhitespace();

            if (ws != null) {
                wsContent.addAll(getContentAsList(ws));
            }

            // get segments we are not merging
            if (!segment.getId().equals(pivotSegment.getId())) {
                // The gap is emitted before the segment, then a fresh list starts collecting this
                // segment's after-whitespace.
                segments.add(wsContent);

                wsContent = new ArrayList<TextHolder>();

                ws = segment.getAfterWhitespace();

                if (ws != null) {
                    wsContent.addAll(getContentAsList(ws));
                }

                segmentContent.addAll(getContentAsList(segment.getSource()));

                segments.add(segmentContent);

                // A null target still takes a slot, so target positions stay aligned with segment
                // positions.
                if (segment.getTarget() != null) {
                    targetContent.addAll(getContentAsList(segment.getTarget()));

                    targets.add(targetContent);

                    targetContent = new ArrayList<TextHolder>();
                } else {
                    targets.add(null);
                }

                continue;
            }

            ArrayList<TextHolder> openingBeforeWsTags = new ArrayList<TextHolder>();
            ArrayList<TextHolder> nonOpeningBeforeWsTags = new ArrayList<TextHolder>();
            ArrayList<TextHolder> closingAfterWsTags = new ArrayList<TextHolder>();
            ArrayList<TextHolder> nonClosingAfterWsTags = new ArrayList<TextHolder>();

            // Opening tags found in the gap before the pivot move to the start of the merged
            // content, keeping them with the text they open, while the remaining items stay in the
            // gap.
            PlaceableUtils.separateOpeningNonOpeningTags(wsContent, openingBeforeWsTags, nonOpeningBeforeWsTags);

            segmentContent.addAll(openingBeforeWsTags);

            // this segment we are merging
            segmentContent.addAll(getContentAsList(segment.getSource()));

            // The pivot's after-whitespace becomes internal to the merged segment, and it goes
            // into the target only when the pivot has a target.
            ws = segment.getAfterWhitespace();

            if (ws != null) {
                segmentContent.addAll(getContentAsList(ws));
            }

            if (segment.getTarget() != null) {
                targetContent.addAll(getContentAsList(segment.getTarget()));

                if (ws != null) {
                    targetContent.addAll(getContentAsList(ws));
                }
            }

            // The partner comes from the other paragraph when the pivot is last, otherwise from
            // the next segment in this paragraph.
            if (lastParagraphSegment) {
                addSegmentFromNextParagraph(getAcrossParagraphHelper().getSegmentForMerge(), segmentContent,
                        targetContent);
            } else {
                // This call consumes the partner, which exists because isLastParagraphSegment
                // returned false, so the loop never emits the partner on its own.
                segment = it.next();

                ws = segment.getBeforeWhitespace();

                if (ws != null) {
                    segmentContent.addAll(getContentAsList(ws));
                }

                segmentContent.addAll(getContentAsList(segment.getSource()));

                // The partner's before-whitespace enters the target only if the partner has a
                // target. A pivot without a target plus a partner with one therefore yields that
                // whitespace followed by the partner's target.
                if (segment.getTarget() != null) {
                    if (ws != null) {
                        targetContent.addAll(getContentAsList(ws));
                    }

                    targetContent.addAll(getContentAsList(segment.getTarget()));
                }

                ws = segment.getAfterWhitespace();

                // Only the closing tags separated out of this after-whitespace are used directly;
                // wsContent is reassigned a few steps later to the non-closing part plus the
                // simplifier's trailing output.
                wsContent = getContentAsList(ws);

                PlaceableUtils.separateClosingNonClosingTags(wsContent, closingAfterWsTags, nonClosingAfterWsTags);
            }

            // Closing tags found after the partner end the merged segment, mirroring the opening
            // tags at its start. The list stays empty in the cross-paragraph case.
            segmentContent.addAll(closingAfterWsTags);

            if (lastParagraphSegment) {
                segmentContent = PlaceableUtils.removeUnnecessaryPlaceables(segmentContent, segments);
            }

            List<List<TextHolder>> mergedSegment = new ArrayList<List<TextHolder>>();
            mergedSegment.add(segmentContent);

            // The reads below expect the one-element list to become at least three lists. Index 0
            // is appended to the gap before the segment, index 1 becomes the segment, and index 2
            // starts the gap after it. Fewer lists raise IndexOutOfBoundsException.
            simplifySegment(mergedSegment);

            nonOpeningBeforeWsTags.addAll(mergedSegment.get(0));
            segments.add(nonOpeningBeforeWsTags);
            segments.add(mergedSegment.get(1));
            nonClosingAfterWsTags.addAll(mergedSegment.get(2));

            // The trailing gap carries forward: the next segment's before-whitespace is appended
            // to it, or it becomes the final whitespace entry.
            wsContent = (List<TextHolder>) nonClosingAfterWsTags;

            // An empty target, or a single-item target in a cross-paragraph merge, is stored as
            // null. For example, merging a pivot and a partner that both lack targets leaves
            // targetContent empty.
            if (targetContent.isEmpty() || (lastParagraphSegment && (targetContent.size() == 1))) {
                targets.add(null);
            } else {
                if (lastParagraphSegment) {
                    targetContent = PlaceableUtils.removeUnnecessaryPlaceables(targetContent, targets);
                }

                targets.add(targetContent);

                targetContent = new ArrayList<TextHolder>();
            }
        }

        /**
         * Add last remaining whitespace to segments
         */
        segments.add(wsContent);

        /**
         * Recalculate the Placeable IDs and RefIDs and replace them in segments
         * 
         * CONTEXT: Placeables in segments need to have unique IDs and they
         * should order them internally (0,1,2,...,n). The same applies for
         * RefIDs, but have in mind that paired placeable tags will have the
         * same RefIDs.
         */
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(segments);

        SegmentationUtils.setParagraphSegments(paragraph, segments);

        /**
         * Recalculate the Placeable IDs and RefIDs and replace them in targets
         * 
         * CONTEXT: Placeables in segments need to have unique IDs and they
         * should order them internally (0,1,2,...,n). The same applies for
         * RefIDs, but have in mind that paired placeable tags will have the
         * same RefIDs.
         */
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(targets);

        SegmentationUtils.setParagraphTargets(paragraph, targets);

        if (lastParagraphSegment) {
            // Records the identifier of the paragraph that supplied the partner and flags this
            // paragraph as merged.
            paragraph.setRelatedParagraphIdentifier(getAcrossParagraphHelper().getParagraphForMerge().getParagraphIdentifier());
            paragraph.setMerged(true);
        }

        /**
         * Set isolated tags back to XML
         */
        phantom.breakIsolated(paragraph);

        paragraph.update();
    }

    /**
     * Sets both simplifiers from the given configuration. Merge and split each rebuild their
     * simplifier before use, so these values are replaced on the next call.
     */
    @Deprecated
    public void setConfiguration(Configuration configuration) {
        SegmenterFactory segmenterFactory = new SegmenterFactory();
        _mergeSimplifier = segmenterFactory.getSegmentSimplifier(configuration);

        _splitSimplifier = new SegmentSimplifierSplitMerge(configuration);
    }

    /**
     * Method SPLITS segments (both source and target)
     * 
     * @param pivotSegment XliffSegment
     * @param pos int
     */
    public void split(XliffSegment pivotSegment, int pos) throws SplitMergeException {
        XliffParagraph paragraph = pivotSegment.getParagraph();

        if (paragraph == null) {
            throw new SplitMergeException(Messages.getString("SplitMerger.2")); //$NON-NLS-1$
        }

        // pos counts text characters of the source with tags excluded, and 0 would leave the first
        // part empty. Positions at or past the text length are rejected in splitSegment.
        if (pos <= 0) {
            throw new IllegalArgumentException(Messages.getString("SplitMerger.3")); //$NON-NLS-1$
        }

        initSplitSimplifier();

        // Same flat layout as merge, except that the pivot contributes part1, the whitespace
        // between the parts, and part2 in place of one segment entry.
        ArrayList<List<TextHolder>> segments = new ArrayList<List<TextHolder>>();

        ArrayList<TextHolder> wsContent = new ArrayList<TextHolder>();

        ArrayList<TextHolder> segmentContent = new ArrayList<TextHolder>();
        ArrayList<TextHolder> segmentPart1 = new ArrayList<TextHolder>();
        ArrayList<TextHolder> segmentPart2 = new ArrayList<TextHolder>();
        ArrayList<TextHolder> wsBetween = new ArrayList<TextHolder>();

        ArrayList<TextHolder> targetContent = new ArrayList<TextHolder>();

        ArrayList<List<TextHolder>> targets = new ArrayList<List<TextHolder>>();

        Iterator iterator = paragraph.getSegmentsIterator().iterator();

        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment) iterator.next();

            XliffWhitespace ws = segment.getBeforeWhitespace();

            if (ws != null) {
                wsContent.addAll(getContentAsList(ws));
            }

            // Every segment is preceded by its gap: the previous after-whitespace plus this
            // segment's before-whitespace.
            segments.add(wsContent);

            wsContent = new ArrayList<TextHolder>();

            // add segment we are not splitting
            if (!segment.getId().equals(pivotSegment.getId())) {
                segmentContent.addAll(getContentAsList(segment.getSource()));

                segments.add(segmentContent);

                segmentContent = new ArrayList<TextHolder>();

                if (segment.getTarget() != null) {
                    targetContent.addAll(getContentAsList(segment.getTarget()));

                    targets.add(targetContent);

                    targetContent = new ArrayList<TextHolder>();
                } else {
                    targets.add(null);
                }

            } else { // this is a segment we need to split
                splitSegment(segment, pos, segmentPart1, wsBetween, segmentPart2);

                segments.add(segmentPart1);
                segments.add(wsBetween);
                segments.add(segmentPart2);

                // The existing target stays with the first part and the second part gets a null
                // target, so there is still one target per segment.
                if (segment.getTarget() != null) {
                    targetContent.addAll(getContentAsList(segment.getTarget()));

                    targets.add(targetContent);

                    targetContent = new ArrayList<TextHolder>();
                } else {
                    targets.add(null);
                }

                targets.add(null);
            }

            ws = segment.getAfterWhitespace();

            if (ws != null) {
                wsContent.addAll(getContentAsList(ws));
            }
        }

        /**
         * Add last remaining whitespace to segments
         */
        segments.add(wsContent);

        /**
         * Recalculate the Placeable IDs and RefIDs and replace them in segments
         * 
         * CONTEXT: Placeables in segments need to have unique IDs and they
         * should order them internally (0,1,2,...,n). The same applies for
         * RefIDs, but have in mind that paired placeable tags will have the
         * same RefIDs.
         */
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(segments);

        SegmentationUtils.setParagraphSegments(paragraph, segments);

        /**
         * Recalculate the Placeable IDs and RefIDs and replace them in targets
         * 
         * CONTEXT: Placeables in segments need to have unique IDs and they
         * should order them internally (0,1,2,...,n). The same applies for
         * RefIDs, but have in mind that paired placeable tags will have the
         * same RefIDs.
         */
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(targets);

        SegmentationUtils.setParagraphTargets(paragraph, targets);

        /**
         * Set isolated tags back to XML
         */
        PhantomTagConverter phantom = new PhantomTagConverter();

        phantom.breakIsolated(paragraph);
    }

    /**
     * Index 0 of the helper's segment is its source and index 1 its target, which may be null.
     * Each present part is appended to the matching merged list.
     */
    private void addSegmentFromNextParagraph(List<List<TextHolder>> segmentFromNextParagraph,
            List<TextHolder> segmentContent, List<TextHolder> targetContent) {
        // adding source
        segmentContent.addAll(segmentFromNextParagraph.get(0));
        // adding target
        if (segmentFromNextParagraph.get(1) != null) {
            targetContent.addAll(segmentFromNextParagraph.get(1));
        }
    }

    private MergeAcrossParagraphHelper getAcrossParagraphHelper() {
        return _acrossParagraphHelper;
    }

    private SegmentSimplifierStrategy getMergeSimplifier() {
        return _mergeSimplifier;
    }

    /**
     * Concatenates only non-placeable text, so split positions count text characters and ignore
     * TypedPlaceable tags.
     */
    private String getSegmentText(List<TextHolder> content) {
        StringBuffer buff = new StringBuffer();

        for (TextHolder textHolder : content) {
            if (!(textHolder instanceof TypedPlaceable)) {
                buff.append(textHolder.getText());
            }
        }

        return buff.toString();
    }

    private SegmentSimplifierStrategy getSplitSimplifier() {
        return _splitSimplifier;
    }

    /**
     * Uses the document's simplifier name when it is set, else "fontformat", under
     * segmenter.default.simplifier, so each merge follows the setting of the pivot's document.
     */
    private void initMergeSimplifier(XliffDocument xliffDocument) {
        Configuration configuration = new BaseConfiguration();

        if (xliffDocument.getSimplifier() != null) {
            configuration.addProperty("segmenter.default.simplifier", xliffDocument.getSimplifier());
        } else {
            configuration.addProperty("segmenter.default.simplifier", "fontformat");
        }

        SegmenterFactory segmenterFactory = new SegmenterFactory();
        _mergeSimplifier = segmenterFactory.getSegmentSimplifier(configuration);
    }

    private void initSplitSimplifier() {
        _splitSimplifier = new SegmentSimplifierSplitMerge(new BaseConfiguration());
    }

    /**
     * Returns false only when the pivot's id is found and segmentIterator still reports a further
     * segment. If the id is never found, the result is true.
     */
    private boolean isLastParagraphSegment(XliffSegment pivotSegment) {
        boolean last = true;
        String id = pivotSegment.getId();

        XliffParagraph.XliffSegmentIterator segmentIterator = pivotSegment.getParagraph().getSegmentsIterator();

        Iterator iterator = segmentIterator.iterator();

        while (iterator.hasNext()) {
            XliffSegment segment = (XliffSegment) iterator.next();

            if (id.equals(segment.getId()) && segmentIterator.hasNext()) {
                last = false;
                break;
            }
        }

        return last;
    }

    private void setAcrossParagraphHelper(MergeAcrossParagraphHelper acrossParagraphHelper) {
        _acrossParagraphHelper = acrossParagraphHelper;
    }

    private void simplifySegment(List<List<TextHolder>> segment) {
        getMergeSimplifier().simplifySegments(segment);
    }

    /**
     * Walks the source once and sends items to list1 until the text run containing pos is cut,
     * then sends them to list2. Example: with runs "Hello " and "world" and pos 6, the first run
     * meets 0+6 >= 6 and 0 < 6. list1 gets "Hello " and list2 starts with an empty text, so a tag
     * between the runs lands in list2.
     */
    private void splitSegment(XliffSegment segment, int pos, ArrayList<TextHolder> part1, ArrayList<TextHolder> wsBetween, ArrayList<TextHolder> part2)
            throws SplitMergeException {
        List<TextHolder> content = getContentAsList(segment.getSource());
        ArrayList<TextHolder> list1 = new ArrayList<TextHolder>();
        ArrayList<TextHolder> list2 = new ArrayList<TextHolder>();
        ArrayList<TextHolder> toList = list1;

        String segmentText = getSegmentText(content);
        segment.getSource().getTextWithWhite();

        // Valid positions run from 1 to length-1; for the text "Hi." pos 3 is rejected here and
        // pos 0 earlier in split.
        if (pos >= segmentText.length()) {
            throw new SplitMergeException(Messages.getString("SplitMerger.4")); //$NON-NLS-1$
        }

        int curpos = 0;

        for (TextHolder textOrTag : content) {
            if (textOrTag instanceof TypedPlaceable) {
                toList.add(textOrTag);
            } else {
                String text = textOrTag.getText();

                if (curpos + text.length() >= pos && curpos < pos) {
                    toList.add(new TextHolder(text.substring(0, pos - curpos)));

                    toList = list2;

                    toList.add(new TextHolder(text.substring(pos - curpos)));

                } else {
                    toList.add(textOrTag);
                }

                // curpos advances only for text runs, matching how getSegmentText measures the
                // length.
                curpos += text.length();
            }
        }

        ArrayList<List<TextHolder>> temp = new ArrayList<List<TextHolder>>();

        temp.add(list1);
        temp.add(list2);

        // After simplification only indices 1, 2 and 3 are read, as part one, the whitespace
        // between and part two. Fewer than four lists raise IndexOutOfBoundsException.
        getSplitSimplifier().simplifySegments(temp);

        ArrayList<List<TextHolder>> tempSegments = new ArrayList<List<TextHolder>>();
        tempSegments.add(temp.get(1));
        tempSegments.add(temp.get(3));

        part1.addAll(tempSegments.get(0));
        wsBetween.addAll(temp.get(2));
        part2.addAll(tempSegments.get(1));
    }
}
