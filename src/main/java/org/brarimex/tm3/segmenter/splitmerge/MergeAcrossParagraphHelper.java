/*
 * Moves the first segment of the next non-empty paragraph out of that paragraph so it can be
 * merged onto the end of a given paragraph. initializeSegmentForMerge finds that paragraph and
 * counts how many paragraphs it passes. removeFirstSegmentFromParagraph then splits off the first
 * segment's source and target and rewrites the paragraph from its remaining segments. Tags
 * crossing the cut are balanced by appending copies of closing tags to the removed part and
 * carrying opening tags into the segment that becomes first. The removed part then receives a
 * merge placeable and placeable IDs continuing after those of the receiving paragraph, and callers
 * read it through getSegmentForMerge and getParagraphForMerge.
 */
package org.brarimex.tm3.segmenter.splitmerge;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffWhitespace;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableUtils;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.segmenter.SegmentationUtils;

public class MergeAcrossParagraphHelper {

    /**
     * Applied to the segment that becomes the new first one; the code below reads three lists from
     * its output: leading whitespace, content and trailing whitespace.
     */
    private SegmentSimplifierStrategy _simplifier;
    // first what contains first segment for merging with previous paragraph
    // first element is part from source
    // second element is part from target
    private List<List<TextHolder>> firstSegment = new ArrayList<List<TextHolder>>();

    private XliffParagraph _paragraph;
    /**
     * Set by initializeSegmentForMerge to the next non-empty paragraph, and null before that call.
     */
    private XliffParagraph _paragraphForMerge;
    /**
     * Number of paragraphs stepped over to reach the paragraph for merge, empty ones included;
     * compared with the receiving paragraph's merge placeables to decide whether to add one.
     */
    private MutableInt _countMergedParagraph = new MutableInt(0);

    public MergeAcrossParagraphHelper(XliffParagraph xliffParagraph,
            SegmentSimplifierStrategy simplifier) {

        _paragraph = xliffParagraph;
        _simplifier = simplifier;
    }

    private void addMergePlaceables(List<List<TextHolder>> segment,
            XliffParagraph paragraph, int startSourcePlaceableId,
            int startTargetPlaceableId, int countMergedParagraph) {

        // A merge placeable pair is added only while the receiving paragraph holds fewer merge
        // placeables than the count, and at most one pair per call: one placeable at the front of
        // the source list (index 0), one at the front of the target list (index 1).
        if (org.brarimex.foundation3.xliff.splitmerge.PlaceableUtils
                .countParagraphMergePlaceables(paragraph) < countMergedParagraph) {

            TypedPlaceable mergedSourcePlaceable = PlaceableUtils
                    .createMergedParagraphPlaceble(String
                            .valueOf(startSourcePlaceableId++));
            segment.get(0).add(0, mergedSourcePlaceable);

            TypedPlaceable mergedTargetPlaceable = PlaceableUtils
                    .createMergedParagraphPlaceble(String
                            .valueOf(startTargetPlaceableId++));
            segment.get(1).add(0, mergedTargetPlaceable);
        }
    }

    private void copyIsolatedTags(List<TextHolder> segment,
            List<TextHolder> isolatedTags) {

        // Builds a new list in which each placeable found in isolatedTags is replaced by a copy,
        // then refills the passed list, so holders of that list see the change while the originals
        // stay in isolatedTags.
        ArrayList<TextHolder> newSegment = new ArrayList<TextHolder>();
        for (TextHolder textHolder : segment) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable placeable = (TypedPlaceable) textHolder;
                if (isolatedTags.contains(placeable)) {
                    newSegment.add(XliffPlaceableUtils
                            .copyTypedPlaceable(placeable));
                } else {
                    newSegment.add(textHolder);
                }
            } else {
                newSegment.add(textHolder);
            }
        }
        segment.clear();
        segment.addAll(newSegment);
    }

    private List<TextHolder> copyPlaceables(List<TextHolder> placeables) {

        // Every element is cast to TypedPlaceable, so the list may hold placeables only; the
        // result contains copies, leaving the originals where they were found.
        ArrayList<TextHolder> copyPlaceables = new ArrayList<TextHolder>();
        for (TextHolder textHolder : placeables) {
            copyPlaceables.add(XliffPlaceableUtils
                    .copyTypedPlaceable((TypedPlaceable) textHolder));
        }
        return copyPlaceables;
    }

    private List<TextHolder> findIsolatedCloseTags(List<TextHolder> segment,
            List<TextHolder> openingTags) {

        // For each opening tag, in order, takes the first closing tag in the given content with
        // the same reference ID; an opening tag without a match adds nothing, so the result can be
        // shorter than openingTags.
        ArrayList<TextHolder> closingTags = new ArrayList<TextHolder>();
        for (TextHolder textHolder : openingTags) {
            TypedPlaceable openingPlaceable = (TypedPlaceable) textHolder;
            for (TextHolder textHolderOpening : segment) {
                if (textHolderOpening instanceof TypedPlaceable) {
                    TypedPlaceable placeable = (TypedPlaceable) textHolderOpening;

                    if (placeable.isClosingTag()
                            && placeable.getReferenceId().equals(
                                    openingPlaceable.getReferenceId())) {
                        closingTags.add(placeable);
                        break;
                    }
                }
            }
        }
        return closingTags;
    }

    private List<TextHolder> findIsolatedOpenTags(List<TextHolder> content) {

        // Collects, in content order, the opening tags that
        // SegmentationUtils.isTagIsolatedInSegment reports as isolated within this content.
        ArrayList<TextHolder> isolatedOpenTags = new ArrayList<TextHolder>();
        for (TextHolder textHolder : content) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable placeable = (TypedPlaceable) textHolder;
                if (placeable.isOpeningTag()) {
                    if (SegmentationUtils.isTagIsolatedInSegment(content,
                            placeable)) {
                        isolatedOpenTags.add(placeable);
                    }
                }
            }
        }
        return isolatedOpenTags;
    }

    /**
     * Returns count of merged paragraph
     * 
     * @return {@link MutableInt}
     */
    private MutableInt getCountMergedParagraph() {
        return _countMergedParagraph;
    }

    private List<List<TextHolder>> getFirstSegment() {
        return firstSegment;
    }

    private XliffParagraph getNextParagraph(XliffParagraph paragraph) {

        // Returns what the document's paragraph iterator, created from this paragraph's ID, yields
        // first, or null when it has nothing more.
        XliffParagraph result = null;
        XliffDocument document = paragraph.getDocument();
        XliffDocument.XliffParagraphIterator iterator = document
                .getParagraphIterator(paragraph.getId());

        if (iterator.hasNext()) {
            result = iterator.next();
        }
        return result;
    }

    private XliffParagraph getParagraph() {
        return _paragraph;
    }

    private SegmentSimplifierStrategy getSimplifier() {
        return _simplifier;
    }

    private void initFirstSegment(XliffParagraph paragraph,
            XliffParagraph paragraphForMerge,
            List<List<TextHolder>> firstSegment) throws SplitMergeException {

        // 0. Initialize first segment from next paragraph for merging with last
        // paragraph
        firstSegment = removeFirstSegmentFromParagraph(paragraphForMerge,
                firstSegment);
        // 1. find start id for new merged placeables
        List<TextHolder> content = XliffUtils
                .getParagraphSourceContentAsList(paragraph);
        // New IDs start one after the receiving paragraph's source placeable count: with 3
        // placeables there, the merge placeable gets 4 and the renumbering below starts from 4.
        int startPlaceableId = XliffUtils.countPlaceables(content);
        startPlaceableId++;

        // 2. Insert new merge placeables to first segment
        addMergePlaceables(firstSegment, paragraph, startPlaceableId,
                startPlaceableId, getCountMergedParagraph().intValue());

        // 3. Recalculate placeable IDs and RIDs separately for source and
        // target
        // For source
        List<List<TextHolder>> segments = new ArrayList<List<TextHolder>>();
        // Source and target are renumbered in separate calls from the same start value, so neither
        // sequence continues from the other.
        segments.add(firstSegment.get(0));
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(segments,
                startPlaceableId);

        // For target
        segments = new ArrayList<List<TextHolder>>();
        segments.add(firstSegment.get(1));
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(segments,
                startPlaceableId);
    }

    private XliffParagraph nextNonMergedParagraph(XliffParagraph paragraph,
            MutableInt countParagraph) throws SplitMergeException {

        // Steps forward one paragraph at a time, adding one to the counter per step and passing
        // over empty paragraphs; running out of paragraphs throws SplitMergeException. If the next
        // paragraph is empty and the one after it is not, the counter grows by 2 and the second is
        // returned.
        XliffParagraph nextParagraph = paragraph;
        do {
            nextParagraph = getNextParagraph(nextParagraph);

            if (nextParagraph == null) {
                throw new SplitMergeException(Messages
                        .getString("MergeAcrossParagraphHelper.0"));
            } else {
                countParagraph.increment();
            }
        } while (nextParagraph.isEmpty());

        return nextParagraph;
    }

    /**
     * Removes first segment from paragraph and returns it. If the paragraph has
     * 1 segment only this segment will be removed and set as first.
     * 
     * @param paragraph
     * @param firstSegment
     * @return Returned first segment after removing from paragraph
     */
    private List<List<TextHolder>> removeFirstSegmentFromParagraph(
            XliffParagraph paragraph, List<List<TextHolder>> firstSegment) {

        // First of all try to flatten the paragraph from isolated
        // placeables to phantom;
        PhantomTagConverter phantom = new PhantomTagConverter();
        // unbreakIsolated runs before the segments are read and breakIsolated after they are
        // written back, so the rebuilding below works on the paragraph in its unbroken form.
        phantom.unbreakIsolated(paragraph);

        // For every segment after the first, segments receives the layout whitespace, segment,
        // whitespace, ..., whitespace, and targets receives one entry per segment, null where
        // there is no target.
        List<List<TextHolder>> segments = new ArrayList<List<TextHolder>>();
        List<TextHolder> wsContent = new ArrayList<TextHolder>();
        List<TextHolder> segmentContent = new ArrayList<TextHolder>();
        List<TextHolder> targetContent = new ArrayList<TextHolder>();
        List<List<TextHolder>> targets = new ArrayList<List<TextHolder>>();

        List<TextHolder> isolatedTargetTags = new ArrayList<TextHolder>();
        List<TextHolder> isolatedSourceTags = new ArrayList<TextHolder>();

        XliffParagraph.XliffSegmentIterator it = paragraph
                .getSegmentsIterator();
        // The paragraph must have at least one segment; the first goes, source and target, into
        // firstSegment, and the opening tags it leaves open are collected for the next segment.
        XliffSegment segment = it.next();
        separateSegment(paragraph, segment, firstSegment, isolatedSourceTags,
                isolatedTargetTags);

        // The new first segment receives the carried-over opening tags and passes through the
        // simplifier. Its leading whitespace joins the segment's before-whitespace, and its
        // trailing part becomes the pending whitespace for what follows.
        if (it.hasNext()) {
            segment = it.next();
            XliffWhitespace ws = segment.getBeforeWhitespace();
            if (ws != null) {
                wsContent.addAll(XliffUtils.getContentAsList(ws));
            }

            // prepend isolated tags
            segmentContent.addAll(isolatedSourceTags);
            segmentContent.addAll(XliffUtils.getContentAsList(segment
                    .getSource()));

            // simplify
            List<List<TextHolder>> tempSegment = new ArrayList<List<TextHolder>>();
            tempSegment.add(segmentContent);
            getSimplifier().simplifySegments(tempSegment);
            wsContent.addAll(tempSegment.get(0));
            segments.add(wsContent);
            segments.add(tempSegment.get(1));
            wsContent = tempSegment.get(2);

            if (segment.getTarget() != null) {
                targetContent.addAll(isolatedTargetTags);
                targetContent.addAll(XliffUtils.getContentAsList(segment
                        .getTarget()));
                tempSegment = new ArrayList<List<TextHolder>>();
                tempSegment.add(targetContent);
                // For the target only the content list of the simplifier output is kept; its
                // whitespace lists are dropped.
                getSimplifier().simplifySegments(tempSegment);
                targets.add(tempSegment.get(1));
                targetContent = new ArrayList<TextHolder>();
            } else {
                targets.add(null);
            }
            ws = segment.getAfterWhitespace();
            if (ws != null) {
                wsContent.addAll(XliffUtils.getContentAsList(ws));
            }
        }

        // Later segments are copied unchanged: pending whitespace plus the next before-whitespace
        // forms one separator list, and the after-whitespace starts the next pending list.
        while (it.hasNext()) {
            segment = it.next();

            segmentContent = new ArrayList<TextHolder>();

            XliffWhitespace ws = segment.getBeforeWhitespace();
            if (ws != null) {
                wsContent.addAll(XliffUtils.getContentAsList(ws));
            }
            segments.add(wsContent);
            wsContent = new ArrayList<TextHolder>();

            segmentContent.addAll(XliffUtils.getContentAsList(segment
                    .getSource()));
            segments.add(segmentContent);

            if (segment.getTarget() != null) {
                targetContent.addAll(XliffUtils.getContentAsList(segment
                        .getTarget()));
                targets.add(targetContent);
                targetContent = new ArrayList<TextHolder>();
            } else {
                targets.add(null);
            }

            ws = segment.getAfterWhitespace();
            if (ws != null) {
                wsContent.addAll(XliffUtils.getContentAsList(ws));
            }
        }

        // The pending whitespace closes the list only when a source segment was added, so a
        // paragraph that had one segment is left with no segments at all.
        if (!segments.isEmpty()) { // has source
            segments.add(wsContent);
        }

        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(segments);
        SegmentationUtils.setParagraphSegments(paragraph, segments);
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(targets);

        if (!targets.isEmpty()) {
            // set targets only when any segments remain
            SegmentationUtils.setParagraphTargets(paragraph, targets);
        }

        // Recover back isolated tags
        phantom.breakIsolated(paragraph);
        // update() runs last, after tags are broken again; the returned list is the one passed in,
        // now holding the removed source and target.
        paragraph.update();

        return firstSegment;
    }

    private List<List<TextHolder>> separateSegment(XliffParagraph paragraph,
            XliffSegment xliffSegment, List<List<TextHolder>> firstSegment,
            List<TextHolder> openingIsolatedSourceTags,
            List<TextHolder> openingIsolatedTargetTags) {

        // Appends two lists to firstSegment: the source part, then the target part, which stays
        // empty when the segment has no target; addMergePlaceables and initFirstSegment rely on
        // this index 0 / index 1 order.
        ArrayList<TextHolder> content = new ArrayList<TextHolder>();
        separateSegmentContent(paragraph, xliffSegment, content,
                openingIsolatedSourceTags, true);
        firstSegment.add(content);

        content = new ArrayList<TextHolder>();
        if (xliffSegment.getTarget() != null) {
            separateSegmentContent(paragraph, xliffSegment, content,
                    openingIsolatedTargetTags, false);
        }
        firstSegment.add(content);

        return firstSegment;
    }

    private void separateSegmentContent(XliffParagraph paragraph,
            XliffSegment xliffSegment, List<TextHolder> content,
            List<TextHolder> openingIsolatedTags, boolean source) {

        // Builds the removed part from the before-whitespace, the source or target, and then the
        // after-whitespace without its opening tags. Opening tags that isTagIsolatedInSegment
        // reports as isolated are replaced here by copies. Copies of their closing tags, looked up
        // in the whole paragraph source or target, are appended so the removed part is closed off.
        if (xliffSegment.getBeforeWhitespace() != null) {
            content.addAll(XliffUtils.getContentAsList(xliffSegment
                    .getBeforeWhitespace()));
        }

        if (source) {
            content.addAll(XliffUtils.getContentAsList(xliffSegment.getSource()));
        } else {
            content.addAll(XliffUtils.getContentAsList(xliffSegment.getTarget()));
        }

        List<TextHolder> afterWS = XliffUtils.getContentAsList(xliffSegment
                .getAfterWhitespace());
        List<TextHolder> nonOpeningTags = new ArrayList<TextHolder>();
        List<TextHolder> openAfterWSTags = new ArrayList<TextHolder>();
        PlaceableUtils.separateOpeningNonOpeningTags(afterWS, openAfterWSTags,
                nonOpeningTags);
        content.addAll(nonOpeningTags);

        // Search isolated opened tags.
        openingIsolatedTags.addAll(findIsolatedOpenTags(content));
        // Replace isolated opening tags with copies
        copyIsolatedTags(content, openingIsolatedTags);

        if (source) {
            List<TextHolder> paragraphContent = XliffUtils
                    .getParagraphSourceContentAsList(paragraph);
            // Search needed isolated closing tags in the whole content
            List<TextHolder> closingIsolatedTags = findIsolatedCloseTags(
                    paragraphContent, openingIsolatedTags);
            // Append copies of the closing tags
            content.addAll(copyPlaceables(closingIsolatedTags));
        } else {
            List<TextHolder> paragraphContent = XliffUtils
                    .getParagraphTargetContentAsList(paragraph);
            // Search needed isolated closing tags in the whole content
            List<TextHolder> closingIsolatedTags = findIsolatedCloseTags(
                    paragraphContent, openingIsolatedTags);
            // Append copies of the closing tags
            content.addAll(copyPlaceables(closingIsolatedTags));
        }

        // Opening tags from the after-whitespace are added after the search, so they are neither
        // copied nor closed here and move wholly to the next segment.
        openingIsolatedTags.addAll(openAfterWSTags);
    }

    private void setParagraphForMerge(XliffParagraph nextNonMergedParagraph) {
        _paragraphForMerge = nextNonMergedParagraph;
    }

    // Getters and Setters...
    protected XliffParagraph getParagraphForMerge() {
        return _paragraphForMerge;
    }

    protected List<List<TextHolder>> getSegmentForMerge() {
        return getFirstSegment();
    }

    /**
     * Must run before getParagraphForMerge and getSegmentForMerge return anything; another call
     * searches again from the same paragraph, adds its steps to the existing count and appends
     * further lists to firstSegment.
     */
    protected void initializeSegmentForMerge() throws SplitMergeException {

        // 1. Get next available paragraph
        setParagraphForMerge(nextNonMergedParagraph(getParagraph(),
                getCountMergedParagraph()));

        // 2. Extract first segment
        initFirstSegment(getParagraph(), getParagraphForMerge(),
                getFirstSegment());
    }
}
