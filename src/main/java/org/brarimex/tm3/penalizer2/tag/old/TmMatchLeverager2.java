package org.brarimex.tm3.penalizer2.tag.old;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer.util.TextTagList.Tag;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;
import org.brarimex.tm3.penalizer2.Match;

/**
 * Leverages tags in one pass over doc and source, pairing tag runs found at matching cursor
 * positions, then rebuilding source and target from those pairings.
 */
public class TmMatchLeverager2 extends TmMatchLeverager {

    static boolean debug = false;

    @Override
    public void leverage(Match tu, TextTagList docSegmentList) {

        int iDiff = 0;
        int iHardDiff = 0;

        TextTagList doc = docSegmentList;
        TextTagList src = tu.getSourceList();
        TextTagList trg = tu.getTargetList();

        // An identical source in an x-populate document is left as it is: no update, no diff
        // counts and no reset.
        if (src.equals(doc) && StringUtils.isNotEmpty(tu.getDocumentDataType())
                && tu.getDocumentDataType().equalsIgnoreCase("x-populate")) {
            return;
        }

        TextTagList newSrc = new TextTagList();
        TextTagList newTrg = new TextTagList();

        if (debug) {
            System.err.println();
            System.err.println("DOC=" + doc);
            System.err.println("SRC=" + src);
            System.err.println("TRG=" + trg);
        }

        // no doc tags -> get rid of real tags in src and trg, leave composite tags as they
        // are -> too complex
        if (doc.getTagCount() == 0) {

            // With no doc tags, target tags whose id occurs in source are removed, as are all ph
            // and x tags; other target tags, such as added formatting, stay.
            trg = removeRealTagsFromTarget(src, trg);

            // clean text of src and trg = text of doc
            src = src.getTextOnly();
            // If the text-only source and the remaining target tags fail validation, the target
            // also falls back to text only.
            if (!validateNewTu(tu, src, trg)) {
                src = src.getTextOnly();
                trg = trg.getTextOnly();
            }

            if (debug) {
                System.err.println();
                System.err.println("DOC has no tags, removed real tags but left added formatting:");
                System.err.println("LEVSRC=" + src);
                System.err.println("LEVTRG=" + trg);
            }
            updateTu(tu, src, trg, 0, 0);

            return;
        }

        // 1. Compare text
        // assembly line concept: go 1x down the list, whenever we have text, we advance the text
        // cursor of doc and src lists, whenever a text cursor has reached the end, we stop
        // reading text
        // whenever we have two tags at the text cursors, we match them, and put them into an array.
        //
        // matches: the src tag knows the doc tag, but not the other way around

        int iDocLastTagIndex = getLastTagIndex(doc);
        // Index 0 and the trailing tag run act as anchors. A tag at an anchor pairs only with a
        // tag at the same anchor in the other list.
        int iSrcLastTagIndex = getLastTagIndex(src);

        int iDoc = 0;
        int iSrc = 0;

        while (iDoc < doc.size() && iSrc < src.size()) {
            TextTagList.TextOrTag xDoc = doc.get(iDoc);
            TextTagList.TextOrTag xSrc = src.get(iSrc);

            if (xDoc.isText()) {
                iDoc++;
                continue;
            }
            if (xSrc.isText()) {
                iSrc++;
                continue;
            }

            // A tag at the start or in the trailing run is skipped along with its counterpart when
            // the other cursor is not at the same anchor. This keeps a leading tag from pairing
            // with a middle one.
            if ((iDoc == 0 && iSrc > 0) || (iDoc > 0 && iSrc == 0) || (iDoc >= iDocLastTagIndex && iSrc < iSrcLastTagIndex)
                    || (iDoc < iDocLastTagIndex && iSrc >= iSrcLastTagIndex)) {
                iDoc++;
                iSrc++;
                continue;
            }

            ArrayList<Tag> group = new ArrayList<Tag>();
            // Each source tag maps to a group that begins with its paired doc tag.
            group.add((Tag) xDoc); // first tag for readability purposes

            // Phase 1: start of tags group: must match
            ((Tag) xDoc).matched = true;
            ((Tag) xSrc).matched = true;
            ((Tag) xSrc).mappedTags = group;

            // Phase 2: more tags group: must match
            while ((iDoc + 1) < doc.size() && doc.get(iDoc + 1).isTag() && (iSrc + 1) < src.size() && src.get(iSrc + 1).isTag()) {

                // Consecutive tags on both sides pair one to one, and each source tag gets a fresh
                // group.
                iDoc++;
                xDoc = doc.get(iDoc);
                iSrc++;
                xSrc = src.get(iSrc);

                group = new ArrayList<Tag>();
                group.add((Tag) xDoc);

                // Phase 2: more tags group: must match
                ((Tag) xDoc).matched = true;
                ((Tag) xSrc).matched = true;
                ((Tag) xSrc).mappedTags = group;
            }

            // Phase 3: could be shorter: all tags are optional
            while (++iDoc < doc.size() && doc.get(iDoc).isTag()) {
                // Surplus doc tags after the paired run join the group of the last paired source
                // tag, so one source tag expands to several.
                group.add((Tag) doc.get(iDoc));
                ((Tag) doc.get(iDoc)).matched = true;
            }

            // Surplus source tags have no doc counterpart and are dropped from the rebuilt lists.
            while (++iSrc < src.size() && src.get(iSrc).isTag()) {
                ((Tag) src.get(iSrc)).deleted = true;
            }

        }

        // 2. rebuild src as newSrc (no deleted tags) if changed

        // we keep all text
        // we keep the mappedtag groups on a match, when it's deleted and keep the non-text
        // components
        int max = src.size();
        for (int i = 0; i < max; i++) {
            TextTagList.TextOrTag xSrc = src.get(i);
            if (xSrc.isText())
                newSrc.add(xSrc);
            else {
                Tag srcTag = (Tag) xSrc;
                // A paired source tag is replaced by its doc group. Unpaired source tags do not
                // appear in the new source.
                if (!srcTag.deleted && srcTag.matched)
                    newSrc.addAll(srcTag.mappedTags);
            }
        }

        if (debug) {

            System.err.println("LEVSRC=");
            int max1 = src.size();
            for (int i = 0; i < max1; i++) {
                System.err.println("  " + src.get(i));
            }

            System.err.println("LEVTRG=");
            int max2 = trg.size();
            for (int i = 0; i < max2; i++) {
                System.err.println("  " + trg.get(i));
            }
        }

        // 3. rebuild trg as newTrg (no deleted tags) if changed: via the original
        // src tag's mappings

        // trg has deleted tags -> look in src for tag with same id -> use mappings for it
        int max1 = trg.size();
        for (int i = 0; i < max1; i++) {
            TextTagList.TextOrTag xTrg = trg.get(i);
            if (xTrg.isText()) {
                newTrg.add(xTrg);
            } else {
                Tag trgTag = (Tag) xTrg;
                // Target tags are replaced through the source tag with the same id, so the target
                // receives the same doc groups. A found but unpaired source tag is dropped without
                // counting.
                Tag srcTag = src.getTagById(trgTag.getId());

                // A target tag missing from source counts as a hard diff, unless it is added
                // formatting, which is kept as is.
                if (srcTag == null) {

                    if (isAddedFormatting(trgTag))
                        newTrg.add(xTrg);

                    // not found
                    else
                        // leverage failed (trg tag not found in src)
                        iHardDiff++;
                }
                // check if src is valid
                else if (!srcTag.deleted && srcTag.matched)
                    newTrg.addAll(srcTag.mappedTags);

            }
        }

        // 4. compare tag list for unmatched items
        ArrayList<Tag> docTags = doc.getTagList();
        int max2 = docTags.size();
        for (int i = 0; i < max2; i++) {
            // Every doc tag left unpaired counts as one diff.
            if (!docTags.get(i).matched)
                iDiff++;
        }

        // If the rebuilt pair fails validation, both sides become text only. The diff then becomes
        // the number of doc tags that salvageSurroundingTags could not restore.
        if (!validateNewTu(tu, newSrc, newTrg)) {
            newSrc = src.getTextOnly();
            newTrg = trg.getTextOnly();
            salvageSurroundingTags(doc, newSrc, newTrg);
            iDiff = doc.getTagCount() - newSrc.getTagCount();
        }

        if (debug) {
            System.err.println("LEVDOC=" + doc);
            System.err.println("LEVSRC=" + newSrc);
            System.err.println("LEVTRG=" + newTrg);
            System.err.println("Tag diffs: " + iDiff + " hard diffs: " + iHardDiff + "\n");
        }
        updateTu(tu, newSrc, newTrg, iDiff, iHardDiff);

        // Runs only after every read of the doc tags' matched flags in this pass.
        docSegmentList.reset();
    } // leverage

    /**
     * Returns the index where the tag run ending the list begins; the last element counts as part
     * of it whatever its kind. [text, tag, tag] gives 1, [tag, text] gives 0 and an empty list
     * gives -1.
     */
    private int getLastTagIndex(TextTagList list) {
        int result = list.size() - 1;
        while (result > 0 && list.get(result - 1).isTag())
            result--;
        return result;
    }

    /**
     * True for a bx of a renderable formatting type, or for any ex.
     */
    private boolean isAddedFormatting(Tag tag) {
        return (XliffUtils.isRenderableFormattingType(tag.getType()) && tag.getName().equals(PlaceableTagName.BX.tagName()))
                || tag.getName().equals(PlaceableTagName.EX.tagName());
    }

    /**
     * Removes items from trg itself and returns that same list.
     */
    private TextTagList removeRealTagsFromTarget(TextTagList src, TextTagList trg) {
        for (Iterator<TextOrTag> it = trg.iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof Tag) {
                Tag trgTag = (Tag) obj;

                Tag srcTag = src.getTagById(trgTag.getId());

                if (srcTag != null || trgTag.isPH() || trgTag.isX()) // remove if found
                                                                      // in source or if
                                                                      // placeable or unknown
                                                                      // case
                    it.remove();

            }
        }
        return trg;
    }

} // class
