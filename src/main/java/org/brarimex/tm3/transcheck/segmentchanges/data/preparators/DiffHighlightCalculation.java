/*
 * Produces, for each filtered source or target revision of a segment, a HighlightedContent that is
 * either wholly unhighlighted or a diff against another revision picked from the phase-to-revision
 * index table. For a diff, both revisions are flattened to strings in which every tag becomes one
 * character, with a shared map from that character back to its TagHolder, so the diff engine
 * treats each tag as a single unit. The diff operations are then split back into text and tag
 * holders marked NONE, DELETED or ADDED. All calls on one object share a single DiffMatchPatch2
 * instance.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesDifferenceHighlightOption;
import org.brarimex.tm3.transcheck.segmentchanges.data.ContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.HighlightType;
import org.brarimex.tm3.transcheck.segmentchanges.data.HighlightedContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.TagHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffHighlightCalculation {

    /**
     * The index given for a revision that has no revision to compare with.
     */
    private static final int INVALID_INDEX = -1;

    private static final Logger LOG = LoggerFactory.getLogger(DiffHighlightCalculation.class);

    private final DiffMatchPatch2 _diffMatcher;

    public DiffHighlightCalculation() {
        this(null);
    }

    /**
     * A null matcher falls back to a new default DiffMatchPatch2, which lets the public
     * constructor delegate here.
     */
    protected DiffHighlightCalculation(DiffMatchPatch2 diffMatcher) {
        _diffMatcher = diffMatcher == null ? new DiffMatchPatch2() : diffMatcher;
        // The timeout is set on an injected matcher too, replacing whatever value it carried.
        _diffMatcher.setDiffTimeout(1.0f);
    }

    /**
     * Each filtered index must be a valid position in the source revision list, and the output
     * keeps the order of the filtered indices.
     */
    public List<HighlightedContent> applyNoneSourceHighlight(SegmentDataHolder segmentDataHolder) {
        List<HighlightedContent> diffHighlight = new ArrayList<>();

        List<XliffContent> xliffContents = extractXliffSource(segmentDataHolder.getSourceRevisions());

        for (int index : segmentDataHolder.getFilteredSourceRevisionsIndices()) {
            diffHighlight.add(prepareContentHoldersWithSpecifiedHighlight(xliffContents.get(index), HighlightType.NONE));
        }

        return diffHighlight;
    }

    /**
     * Target counterpart of applyNoneSourceHighlight, reading each revision's target content
     * instead of its source.
     */
    public List<HighlightedContent> applyNoneTargetHighlight(SegmentDataHolder segmentDataHolder) {
        List<HighlightedContent> diffHighlight = new ArrayList<>();

        List<XliffContent> textHolders = extractXliffTarget(segmentDataHolder.getTargetRevisions());

        for (int index : segmentDataHolder.getFilteredTargetRevisionsIndices()) {
            diffHighlight.add(prepareContentHoldersWithSpecifiedHighlight(textHolders.get(index), HighlightType.NONE));
        }

        return diffHighlight;
    }

    /**
     * The content list covers all revisions, not just the filtered ones, so a filtered revision
     * can still be diffed against one that was filtered out.
     */
    public List<HighlightedContent> calculateSourceDiff(SegmentDataHolder segmentDataHolder, boolean lastRevisionOnly,
            SegmentChangesDifferenceHighlightOption diffHighlightOption) {

        List<Revision> sourceRevisions = segmentDataHolder.getSourceRevisions();

        List<XliffContent> xliffContents = extractXliffSource(sourceRevisions);

        List<HighlightedContent> diffHighlight = new ArrayList<>();

        int[][] phaseRevisionIndices = segmentDataHolder.getPhaseSourceRevisionIndices();

        for (int index : segmentDataHolder.getFilteredSourceRevisionsIndices()) {
            XliffContent xliffContent = xliffContents.get(index);

            HighlightedContent calculatedDiffHighlight = calculateDiffHighlight(xliffContents, sourceRevisions,
                    xliffContent, phaseRevisionIndices, index, lastRevisionOnly, diffHighlightOption);

            diffHighlight.add(calculatedDiffHighlight);
        }

        return diffHighlight;
    }

    public List<HighlightedContent> calculateTargetDiff(SegmentDataHolder segmentDataHolder, boolean lastRevisionOnly,
            SegmentChangesDifferenceHighlightOption diffHighlightOption) {

        List<Revision> targetRevisions = segmentDataHolder.getTargetRevisions();

        List<XliffContent> xliffContents = extractXliffTarget(targetRevisions);

        int[][] phaseRevisionIndices = segmentDataHolder.getPhaseTargetRevisionIndices();

        List<HighlightedContent> diffHighlight = new ArrayList<>();

        int[] filteredTargetRevisionsIndices = segmentDataHolder.getFilteredTargetRevisionsIndices();

        for (int index : filteredTargetRevisionsIndices) {
            Revision revision = targetRevisions.get(index);
            XliffContent xliffContent = xliffContents.get(index);

            HighlightedContent calculatedDiffHighlight;

            // Review revisions are not diffed themselves, yet their content stays in xliffContents
            // and can still be the comparison base for other revisions.
            if (revision instanceof ReviewXliffRevision) {
                calculatedDiffHighlight = prepareContentHoldersWithSpecifiedHighlight(xliffContent, HighlightType.NONE);
            } else {

                calculatedDiffHighlight = calculateDiffHighlight(xliffContents, targetRevisions, xliffContent,
                        phaseRevisionIndices, index, lastRevisionOnly, diffHighlightOption);
            }

            diffHighlight.add(calculatedDiffHighlight);
        }

        return diffHighlight;
    }

    /**
     * A null content yields an empty HighlightedContent; otherwise tags become TagHolders via
     * TagHolderConverter and other text holders keep their text, all with the same highlight type.
     */
    public HighlightedContent prepareContentHoldersWithSpecifiedHighlight(XliffContent xliffContent,
            HighlightType type) {
        HighlightedContent revisionHighlight = new HighlightedContent();

        if (xliffContent != null) {

            for (TextHolder textHolder : xliffContent.getTextHolderIterator()) {
                ContentHolder contentHolder;

                if (textHolder instanceof TypedPlaceable) {
                    contentHolder = TagHolderConverter.convertTextHolder((TypedPlaceable) textHolder);
                } else {
                    contentHolder = new ContentHolder(textHolder.getText());
                }

                revisionHighlight.add(new HighlightedContentHolder(contentHolder, type));
            }

        }

        return revisionHighlight;
    }

    /**
     * Splits one diff fragment at the positions of mapped tag characters. For example, with tag
     * character T mapped, the text abTc gives the text holder ab, the TagHolder for T, then the
     * text holder c, all with the given type.
     */
    private void applyHighlight(HighlightedContent diffHighlights, Map<Character, TagHolder> mappedTags, String text,
            HighlightType type) {
        List<Integer> indexOfTags = getIndexOfTagsInText(mappedTags, text);

        if (indexOfTags.isEmpty()) {
            diffHighlights.add(populateTextHolder(text, type));
            return;
        }

        // Positions arrive grouped per map key in HashMap order, so they must be sorted before the
        // text is cut from left to right.
        Collections.sort(indexOfTags);

        int beginIndex = 0;
        for (int index : indexOfTags) {
            extractTextHolder(diffHighlights, text, type, beginIndex, index);

            TagHolder tagHolder = mappedTags.get(text.charAt(index));
            HighlightedContentHolder tagHighlight = new HighlightedContentHolder();
            tagHighlight.setHighlight(type);
            tagHighlight.setContentHolder(tagHolder);
            diffHighlights.add(tagHighlight);

            // Skips past the one-character tag; adjacent tags give no empty text holder because
            // extractTextHolder ignores empty ranges.
            beginIndex = index + 1;
        }

        extractTextHolder(diffHighlights, text, type, beginIndex, text.length());
    }

    /**
     * oldText is the comparison base, so text only in it becomes DELETED and text only in newText
     * becomes ADDED. A null option diffs by character with efficiency cleanup, CHARACTER_BASED
     * uses semantic cleanup instead, WORD_BASED uses the word-level diff with no cleanup, and any
     * other option throws IllegalArgumentException.
     */
    private HighlightedContent calculateDifferences(String oldText, String newText,
            Map<Character, TagHolder> mappedTags, SegmentChangesDifferenceHighlightOption diffHighlightOption) {

        List<DiffMatchPatch2.Diff> diffs = null;

        if (diffHighlightOption == null) {
            diffs = getDiffMatcher().diffMain(oldText, newText, false);
            getDiffMatcher().diffCleanupEfficiency(diffs);
        } else {
            switch (diffHighlightOption) {
            case WORD_BASED:
                diffs = getDiffMatcher().diffMainAtWordLevel(oldText, newText);
                break;
            case CHARACTER_BASED:
                diffs = getDiffMatcher().diffMain(oldText, newText, false);
                getDiffMatcher().diffCleanupSemantic(diffs);
                break;
            default:
                throw new IllegalArgumentException("SegmentChangesDifferenceHighlightOption option is not valid.");
            }
        }

        return convertDiffToDiffHighlight(diffs, mappedTags);
    }

    /**
     * Returns an all-NONE highlight when no revision to compare with is found; otherwise diffs the
     * other revision's text, as the old side, against this one's.
     */
    private HighlightedContent calculateDiffHighlight(List<XliffContent> xliffContents, List<Revision> revisions,
            XliffContent contentToCompareWith, int[][] phaseRevisionIndices, int indexToCompareWith,
            boolean lastRevisionOnly, SegmentChangesDifferenceHighlightOption diffHighlightOption) {
        HighlightedContent calculatedDiffHighlight;

        int indexToCompareTo = calculateIndexForCompare(revisions, phaseRevisionIndices, indexToCompareWith,
                lastRevisionOnly);

        if (indexToCompareTo == INVALID_INDEX) {
            calculatedDiffHighlight = prepareContentHoldersWithSpecifiedHighlight(contentToCompareWith,
                    HighlightType.NONE);
        } else {
            // Both texts fill the same map, so when both produce the same tag character the
            // TagHolder kept is the one from the revision at indexToCompareTo, which is extracted
            // second.
            Map<Character, TagHolder> mappedTags = new HashMap<>();

            // Unlike the NONE branch, this path needs non-null content, since
            // extractTextFromRevision iterates it directly.
            String textToCompareWith = extractTextFromRevision(contentToCompareWith, mappedTags);

            String textToCompareTo = extractTextFromRevision(xliffContents.get(indexToCompareTo), mappedTags);

            calculatedDiffHighlight = calculateDifferences(textToCompareTo, textToCompareWith, mappedTags,
                    diffHighlightOption);
        }

        return calculatedDiffHighlight;
    }

    /**
     * Uses the first row whose column-0 revision has the same phase name as this revision, and
     * returns -1 if no row matches. Empty rows are skipped.
     */
    private int calculateIndexForCompare(List<Revision> targetRevisions, int[][] phaseRevisionIndices, int index,
            boolean lastRevisionOnly) {
        Revision revision = targetRevisions.get(index);

        int indexForCompare = INVALID_INDEX;

        // The loop goes on while the result is -1, so a matching row in which the index is absent,
        // or which yields no comparison revision, lets later rows with the same phase name be
        // tried.
        for (int row = 0; indexForCompare == INVALID_INDEX && row < phaseRevisionIndices.length; row++) {
            if (phaseRevisionIndices[row].length != 0
                    && targetRevisions.get(phaseRevisionIndices[row][0]).getPhaseName().equals(revision.getPhaseName())) {
                indexForCompare = getIndexForCompareSingleRow(phaseRevisionIndices, index, row, lastRevisionOnly);
            }
        }

        return indexForCompare;
    }

    /**
     * An operation other than EQUAL, DELETE or INSERT is logged and contributes nothing to the
     * result.
     */
    private HighlightedContent convertDiffToDiffHighlight(List<DiffMatchPatch2.Diff> diffs,
            Map<Character, TagHolder> mappedTags) {
        HighlightedContent diffHighlights = new HighlightedContent();

        for (DiffMatchPatch2.Diff diff : diffs) {
            String text = diff.getText();
            switch (diff.getOperation()) {
            case EQUAL:
                applyHighlight(diffHighlights, mappedTags, text, HighlightType.NONE);
                break;
            case DELETE:
                applyHighlight(diffHighlights, mappedTags, text, HighlightType.DELETED);
                break;
            case INSERT:
                applyHighlight(diffHighlights, mappedTags, text, HighlightType.ADDED);
                break;
            default:
                if (LOG.isErrorEnabled()) {
                    LOG.error(String.format("Diff operation \"%s\" is not supported", diff.getOperation()));
                }
            }
        }

        return diffHighlights;
    }

    /**
     * Each tag is replaced by the single character TagConverter gives for its index, and that
     * character's TagHolder is recorded in mappedTags; a fresh TagConverter is made per call.
     */
    private String extractTextFromRevision(XliffContent xliffContent, Map<Character, TagHolder> mappedTags) {
        StringBuilder builder = new StringBuilder();

        TagConverter tagConverter = new TagConverter();

        for (TextHolder textHolder : xliffContent.getTextHolderIterator()) {
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) textHolder;
                TagHolder tagHolder = TagHolderConverter.convertTextHolder(tag);

                String index = tag.getIndex();

                // The tag index must be a decimal integer, else Integer.parseInt throws
                // NumberFormatException.
                int id = Integer.parseInt(index);
                Character convertedTag = tagConverter.convertToTag(id);
                mappedTags.put(convertedTag, tagHolder);
                builder.append(convertedTag);
            } else {
                builder.append(textHolder.getText());
            }

        }

        return builder.toString();
    }

    /**
     * Adds the substring from beginIndex up to, not including, index, and nothing when the range
     * is empty.
     */
    private void extractTextHolder(HighlightedContent diffHighlights, String text, HighlightType type, int beginIndex,
            int index) {
        if (beginIndex != index) {
            diffHighlights.add(populateTextHolder(text.substring(beginIndex, index), type));
        }
    }

    /**
     * Positions stay aligned with the revision list, null contents included, so revision indices
     * index this list directly.
     */
    private List<XliffContent> extractXliffSource(List<Revision> sourceRevisions) {
        List<XliffContent> xliffContents = new ArrayList<>();

        for (Revision revision : sourceRevisions) {
            xliffContents.add(revision.getSource());
        }

        return xliffContents;
    }

    private List<XliffContent> extractXliffTarget(List<Revision> targetRevisions) {
        List<XliffContent> xliffContents = new ArrayList<>();

        for (Revision revision : targetRevisions) {
            xliffContents.add(revision.getTarget());
        }

        return xliffContents;
    }

    private DiffMatchPatch2 getDiffMatcher() {
        return _diffMatcher;
    }

    /**
     * Finds the column holding revision index value in the given row; -1 if it is absent.
     */
    private int getIndexForCompareSingleRow(int[][] phaseRevisionIndices, int value, int row, boolean lastRevisionOnly) {
        int indexForCompare = INVALID_INDEX;

        for (int column = 0; indexForCompare == INVALID_INDEX && column < phaseRevisionIndices[row].length; column++) {
            if (value == phaseRevisionIndices[row][column]) {
                indexForCompare = getIndexOfRevisionForCompare(phaseRevisionIndices, row, column, lastRevisionOnly);
            }
        }

        return indexForCompare;
    }

    /**
     * With lastRevisionOnly, only column 0 is compared, against column 0 of the preceding row.
     * Otherwise the next column of the same row is used, and the last column falls back to column
     * 0 of the preceding row; row 0 has no preceding row. Example: rows {{0},{3,2,1}} give 3
     * against 2, 2 against 1, 1 against 0, and 0 against nothing.
     */
    private int getIndexOfRevisionForCompare(int[][] phaseRevisionIndices, int phaseId, int revisionId,
            boolean lastRevisionOnly) {
        int indexForCompare = 0;
        if (lastRevisionOnly) {
            phaseId--;

            if (phaseId == -1 || revisionId != 0) {
                indexForCompare = INVALID_INDEX;
            }
        } else {
            revisionId++;

            if (revisionId == phaseRevisionIndices[phaseId].length) {
                phaseId--;

                if (phaseId == -1) {
                    indexForCompare = INVALID_INDEX;
                }

                // Reset even after INVALID_INDEX is chosen; the guard below then keeps -1 without
                // indexing row -1.
                revisionId = 0;
            }
        }

        // An empty preceding row has no revision to compare with.
        if (indexForCompare != INVALID_INDEX) {
            indexForCompare = revisionId < phaseRevisionIndices[phaseId].length
                    ? phaseRevisionIndices[phaseId][revisionId] : INVALID_INDEX;
        }
        return indexForCompare;
    }

    /**
     * Collects every position of every mapped character in text, unordered across characters; a
     * character appearing several times yields several positions.
     */
    private List<Integer> getIndexOfTagsInText(Map<Character, TagHolder> mappedTags, String text) {
        List<Integer> indexOfTags = new ArrayList<>();

        for (Character character : mappedTags.keySet()) {
            for (int index = text.indexOf(character); index != -1; index = text.indexOf(character, index + 1)) {
                indexOfTags.add(index);
            }
        }

        return indexOfTags;
    }

    private HighlightedContentHolder populateTextHolder(String text, HighlightType type) {
        ContentHolder textHolder = new ContentHolder(text);

        HighlightedContentHolder tagHighlight = new HighlightedContentHolder();
        tagHighlight.setHighlight(type);
        tagHighlight.setContentHolder(textHolder);

        return tagHighlight;
    }

}
