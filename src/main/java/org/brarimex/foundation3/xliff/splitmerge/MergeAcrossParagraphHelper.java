/*
 * Prepares the first segment of the next non-empty paragraph so it can be joined onto the segment
 * of the paragraph given to the constructor. initializeSegmentForMerge walks forward through the
 * document, hidden segments included, and counts each paragraph it steps over in a shared counter.
 * It then fills firstSegment as a list of two entries: source content at index 0 and target
 * content at index 1. The source side gets copies of its unpaired opening tags, plus copies of
 * their closing partners from later in that paragraph. Both sides may be prefixed with a merge
 * placeable that renders as a space, and their placeable IDs are then renumbered to follow the
 * host paragraph's. Callers read the results through getParagraphForMerge and getSegmentForMerge
 * after that call.
 */
package org.brarimex.foundation3.xliff.splitmerge;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableUtils;
import org.brarimex.tm3.segmenter.splitmerge.SplitMergeException;

public class MergeAcrossParagraphHelper {

    /**
     * Equivalent text given to the merge placeables, so the joint between the two paragraphs reads
     * as a single space.
     */
    private final static char WHITESPACE_CHAR = ' ';

    private XliffParagraph _paragraphForMerge;

    private XliffParagraph _paragraph;

    /**
     * Holds source content at index 0 and target content at index 1 after initFirstSegment; it is
     * never cleared, so a second initialization appends further entries while those two indexes
     * keep the first pair.
     */
    private List<List<TextHolder>> firstSegment = new ArrayList<List<TextHolder>>();

    /**
     * Counts each paragraph that nextNonMergedParagraph steps to, empty ones included; it is never
     * reset, and addMergePlaceables compares it with the merge placeables already in the host
     * paragraph.
     */
    private MutableInt _countMergedParagraph = new MutableInt(0);

    public MergeAcrossParagraphHelper(XliffParagraph xliffParagraph) {
        _paragraph = xliffParagraph;
    }

    public XliffParagraph getParagraphForMerge() {
        return _paragraphForMerge;
    }

    /**
     * Returns the field itself, so changes made by the caller change this helper's state.
     */
    public List<List<TextHolder>> getSegmentForMerge() {
        return getFirstSegment();
    }

    /**
     * The merge paragraph must be found before initFirstSegment reads its first segment; a
     * SplitMergeException comes out here when no non-empty paragraph follows.
     */
    public void initializeSegmentForMerge() throws SplitMergeException {
        setParagraphForMerge(nextNonMergedParagraph(getParagraph(), getCountMergedParagraph()));
        initFirstSegment();
    }

    public void markThisSegmentsParagraphAsMerged() {
        getParagraph().setMerged(true);
    }

    /**
     * Adds a merge placeable at the front of the source list and another at the front of the
     * target list, both with the same ID, only while the host paragraph holds fewer merge
     * placeables than the counter; e.g. with none present and a count of 1 both are added, while
     * with one present and a count of 1 none are. Both lists must already exist.
     */
    private void addMergePlaceables(List<List<TextHolder>> segment, XliffParagraph paragraph, int startPlaceableId,
            int countMergedParagraph) {
        if (PlaceableUtils.countParagraphMergePlaceables(paragraph) < countMergedParagraph) {
            TypedPlaceable mergedSourcePlaceable = PlaceableUtils.createMergedParagraphPlaceble(String.valueOf(startPlaceableId));
            mergedSourcePlaceable.setEquivText(String.valueOf(WHITESPACE_CHAR));
            segment.get(0).add(0, mergedSourcePlaceable);

            TypedPlaceable mergedTargetPlaceable = PlaceableUtils.createMergedParagraphPlaceble(String.valueOf(startPlaceableId));
            mergedTargetPlaceable.setEquivText(String.valueOf(WHITESPACE_CHAR));
            segment.get(1).add(0, mergedTargetPlaceable);
        }
    }

    /**
     * Rebuilds the list in place so the caller's reference sees the result: each tag found in
     * isolatedTags by equals is replaced with a copy at the same position, and every other item is
     * kept.
     */
    private void copyIsolatedTags(List<TextHolder> segment, List<TextHolder> isolatedTags) {
        List<TextHolder> newSegment = new ArrayList<TextHolder>();
        for (TextHolder textHolder : segment) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable placeable = (TypedPlaceable) textHolder;
                if (isolatedTags.contains(placeable)) {
                    newSegment.add(XliffPlaceableUtils.copyTypedPlaceable(placeable));
                    continue;
                }
            }
            newSegment.add(textHolder);
        }
        segment.clear();
        segment.addAll(newSegment);
    }

    /**
     * Each element is cast to TypedPlaceable, so the list must hold only placeables, as the result
     * of findIsolatedCloseTags does.
     */
    private List<TextHolder> copyPlaceables(List<TextHolder> placeables) {
        List<TextHolder> copyPlaceables = new ArrayList<TextHolder>(placeables.size());
        for (TextHolder textHolder : placeables) {
            copyPlaceables.add(XliffPlaceableUtils.copyTypedPlaceable((TypedPlaceable) textHolder));
        }
        return copyPlaceables;
    }

    /**
     * For each opening tag, takes the first closing tag in segment with the same reference ID; an
     * opening tag without such a partner adds nothing, so the result can be shorter than
     * openingTags.
     */
    private List<TextHolder> findIsolatedCloseTags(List<TextHolder> segment, List<TextHolder> openingTags) {
        List<TextHolder> closingTags = new ArrayList<TextHolder>();

        for (TextHolder textHolder : openingTags) {
            TypedPlaceable openingPlaceable = (TypedPlaceable) textHolder;
            for (TextHolder textHolderOpening : segment) {
                if (textHolderOpening instanceof TypedPlaceable) {
                    TypedPlaceable placeable = (TypedPlaceable) textHolderOpening;
                    if (placeable.isClosingTag() &&
                            placeable.getReferenceId().equals(openingPlaceable.getReferenceId())) {
                        closingTags.add(placeable);
                        break;
                    }
                }
            }
        }

        return closingTags;
    }

    /**
     * Only opening tags whose reference ID no other placeable in content shares are returned; tags
     * with an empty reference ID never are.
     */
    private List<TextHolder> findIsolatedOpenTags(List<TextHolder> content) {
        List<TextHolder> isolatedOpenTags = new ArrayList<TextHolder>();

        for (TextHolder textHolder : content) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable placeable = (TypedPlaceable) textHolder;
                if (placeable.isOpeningTag()
                        && SegmentationUtils.isTagIsolatedInSegment(content, placeable)) {
                    isolatedOpenTags.add(placeable);
                }
            }
        }
        return isolatedOpenTags;
    }

    private MutableInt getCountMergedParagraph() {
        return _countMergedParagraph;
    }

    private List<List<TextHolder>> getFirstSegment() {
        return firstSegment;
    }

    private XliffParagraph getNextParagraph(XliffParagraph paragraph) {
        XliffParagraph result = null;
        XliffDocument document = paragraph.getDocument();

        // Hidden segments are switched on around the lookup so that paragraphs with hidden content
        // are not skipped; the pop restores the document's earlier setting.
        document.pushUseHiddenSegments();

        XliffDocument.XliffParagraphIterator iterator = document.getParagraphIterator(paragraph.getId());
        // Leaves null when the iterator yields nothing, which nextNonMergedParagraph treats as the
        // end of the document.
        if (iterator.hasNext()) {
            result = iterator.next();
        }

        document.popUseHiddenSegments();

        return result;
    }

    private XliffParagraph getParagraph() {
        return _paragraph;
    }

    private void initFirstSegment() throws SplitMergeException {

        XliffParagraph paragraphForMerge = getParagraphForMerge();
        XliffParagraph paragraph = getParagraph();
        List<List<TextHolder>> firstSegment = getFirstSegment();

        // Take the first segment out of paragraphForMerge.
        removeFirstSegmentFromParagraph(paragraphForMerge, firstSegment);

        // New placeable IDs continue after the host paragraph's source placeables; e.g. with 3
        // placeables there, the merged content starts at 4.
        int startPlaceableId = XliffUtils.countPlaceables(XliffUtils.getParagraphSourceContentAsList(paragraph)) + 1;

        addMergePlaceables(firstSegment, paragraph, startPlaceableId, getCountMergedParagraph().intValue());

        // Source and target are renumbered separately but from the same start, so that matching
        // tags on both sides get matching IDs.
        List<List<TextHolder>> segments = new ArrayList<List<TextHolder>>();
        segments.add(firstSegment.get(0));
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(segments, startPlaceableId);

        segments = new ArrayList<List<TextHolder>>();
        segments.add(firstSegment.get(1));
        PlaceableUtils.recalculatePlaceablesIDsAndRIDs(segments, startPlaceableId);

    }

    /**
     * Empty paragraphs are skipped, yet each one still increments the counter; e.g. an empty
     * paragraph followed by a non-empty one adds 2. Reaching the end throws before the counter
     * changes for that step.
     */
    private XliffParagraph nextNonMergedParagraph(XliffParagraph paragraph, MutableInt countParagraph)
            throws SplitMergeException {

        XliffParagraph nextParagraph = paragraph;

        do {
            nextParagraph = getNextParagraph(nextParagraph);

            if (nextParagraph == null) {
                throw new SplitMergeException(Messages.getString("MergeAcrossParagraphHelper.0")); //$NON-NLS-1$
            }
            countParagraph.increment();

        } while (nextParagraph.isEmpty());

        return nextParagraph;
    }

    private void removeFirstSegmentFromParagraph(XliffParagraph paragraph, List<List<TextHolder>> firstSegment)
            throws SplitMergeException {

        XliffSegment segment = paragraph.getFirstSegment();

        // A hidden first segment is accepted only while the document uses hidden segments;
        // otherwise an unchecked exception is thrown rather than SplitMergeException.
        if (segment.isHidden() && !paragraph.getDocument().useHiddenSegments()) {
            throw new UnsupportedOperationException(Messages.getString("MergeAcrossParagraphHelper.1")); //$NON-NLS-1$
        }

        // Source goes in first and target second, which fixes the index order the rest of the
        // class relies on; a missing target still adds an empty list, so index 1 exists.
        List<TextHolder> content = new ArrayList<TextHolder>();
        separateSourceContent(paragraph, segment, content);
        firstSegment.add(content);

        content = new ArrayList<TextHolder>();
        if (segment.getTarget() != null) {
            separateTargetContent(segment, content);
        }
        firstSegment.add(content);
    }

    /**
     * Collects before-whitespace, source and the non-opening part of after-whitespace; opening
     * tags found in after-whitespace are left out.
     */
    private void separateSourceContent(XliffParagraph paragraph, XliffSegment xliffSegment, List<TextHolder> content) {
        content.addAll(XliffUtils.getContentAsList(xliffSegment.getBeforeWhitespace()));

        content.addAll(XliffUtils.getContentAsList(xliffSegment.getSource()));

        List<TextHolder> afterWS = XliffUtils.getContentAsList(xliffSegment.getAfterWhitespace());
        List<TextHolder> nonOpeningTags = new ArrayList<TextHolder>();
        List<TextHolder> openAfterWSTags = new ArrayList<TextHolder>();
        PlaceableUtils.separateOpeningNonOpeningTags(afterWS, openAfterWSTags, nonOpeningTags);

        content.addAll(nonOpeningTags);

        // Opening tags left unpaired in the collected content are replaced with copies. Copies of
        // their first matching closing tags, taken from the paragraph's whole source, are then
        // appended, so the moved segment carries a partner for each copied opening tag that has
        // one.
        List<TextHolder> openingIsolatedTags = new ArrayList<TextHolder>();
        openingIsolatedTags.addAll(findIsolatedOpenTags(content));

        copyIsolatedTags(content, openingIsolatedTags);

        content.addAll(copyPlaceables(findIsolatedCloseTags(XliffUtils.getParagraphSourceContentAsList(paragraph),
                openingIsolatedTags)));
    }

    private void separateTargetContent(XliffSegment xliffSegment, List<TextHolder> content) {
        content.addAll(XliffUtils.getContentAsList(xliffSegment.getTarget()));

    }

    private void setParagraphForMerge(XliffParagraph nextNonMergedParagraph) {
        _paragraphForMerge = nextNonMergedParagraph;
    }
}
