/*
 * Rewrites a translation-memory match so its source and target carry the tags of the document
 * segment being translated, and counts how far the tags differ. Source and document tag runs are
 * paired in order. Each paired source tag gets a mappedTags group of document tags plus matched or
 * deleted flags, and those flags drive two later passes that build the new source and target.
 * Document tags never paired add to iDiff, and target tags with no source counterpart that aren't
 * added formatting add to iHardDiff. updateTu receives the new lists with both counts, and when
 * validateNewTu rejects a result the code falls back to text-only lists.
 */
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

public class TmMatchLeverager2 extends TmMatchLeverager 
{
    /**
     * When true, each step prints the document, source and target lists to standard error.
     */
    static boolean debug = false;

    @Override
    public void leverage(Match tu, TextTagList docSegmentList) 
    {
        int iDiff = 0;
        int iHardDiff = 0;

        TextTagList doc = docSegmentList;
        TextTagList src = tu.getSourceList();
        TextTagList trg = tu.getTargetList();
        
        // An x-populate match whose source already equals the document segment is left untouched,
        // with no penalties.
        if (src.equals(doc) && 
            StringUtils.isNotEmpty(tu.getDocumentDataType()) &&
            tu.getDocumentDataType().equalsIgnoreCase("x-populate"))
        {
            return;
        }

        TextTagList newSrc = new TextTagList();
        TextTagList newTrg = new TextTagList();

        if (debug) 
        {
            System.err.println();
            System.err.println("DOC=" + doc);
            System.err.println("SRC=" + src);
            System.err.println("TRG=" + trg);
        }

        // doc has no tags: drop real tags, keep added formatting in the target
        if (doc.getTagCount() == 0) 
        {
            // Remove any real tags from the target
            trg = removeRealTagsFromTarget(src, trg);
            
            // Only the source is stripped to text here; the target keeps the tags not removed
            // above, and if validation rejects that pair both sides lose all tags.
            src = src.getTextOnly();
            if (! validateNewTu(tu, src, trg))
            {
                
                src = src.getTextOnly();
                trg = trg.getTextOnly();
            }
            if (debug) 
            {
                System.err.println();
                System.err.println("DOC has no tags, removed real tags but left added formatting:");
                System.err.println("LEVSRC=" + src);
                System.err.println("LEVTRG=" + trg);
            }
            // With no document tags there is nothing to count, so both diffs are passed as 0.
            updateTu(tu, src, trg, 0, 0);
            return;
        }
        
        // Start of each list's trailing tag run, used below to stop trailing tags from pairing
        // with tags in the middle of the other list.
        int iDocLastTagIndex = getLastTagIndex(doc);
        int iSrcLastTagIndex = getLastTagIndex(src);

        // add all matching tags from source, mapping to doc tags
        for (int iDoc=0, iSrc=0; (iDoc < doc.size() && iSrc < src.size()); )
        {
            TextOrTag xDoc = doc.get(iDoc);
            TextOrTag xSrc = src.get(iSrc);

            if (xDoc.isText()) 
            {
                iDoc++;
                continue;
            }
            if (xSrc.isText())
            {
                iSrc++;
                continue;
            }

            // if the doc has X tags and the source doesn't, or vice versa,
            // then we do not want to add them back in
            if ((iDoc == 0 && iSrc > 0) ||
                (iDoc > 0 && iSrc == 0) || 
                (iDoc >= iDocLastTagIndex && iSrc < iSrcLastTagIndex) || 
                (iDoc < iDocLastTagIndex && iSrc >= iSrcLastTagIndex))
            {
                iDoc++;
                iSrc++;
                continue;
            }
            
            // group src & doc consecutive tags 
            // i.e  (src) <1><2><3> -> (doc) <#1><3><2>
            // then #1 back to 1, 2 back to 2, and 3 back to #3 
            // are treated as "matched" but possibly in wrong order
            // keep map of matched tags back to the original filtered group
            ArrayList<Tag> group = new ArrayList<Tag>();

            group.add((Tag)xDoc);

            ((Tag)xDoc).matched = true;
            ((Tag)xSrc).matched = true;
            ((Tag)xSrc).mappedTags = group;

            while (iDoc+1 < doc.size() && doc.get(iDoc+1).isTag() && 
                    iSrc+1 < src.size() && src.get(iSrc+1).isTag())
            {
                iDoc++;
                xDoc = doc.get(iDoc);
                iSrc++;
                xSrc = src.get(iSrc);

                // A fresh group is made per pair, so only the last group of the run collects the
                // extra document tags added below.
                group = new ArrayList<Tag>();

                group.add((Tag)xDoc);

                ((Tag)xDoc).matched = true;
                ((Tag)xSrc).matched = true;
                ((Tag)xSrc).mappedTags = group;
            }
            // there may more doc tags than src tags, add them...
            while (++iDoc < doc.size() && doc.get(iDoc).isTag()) 
            {
                // The pre-increment in the loop header leaves iDoc on the first element after the
                // document's tag run for the outer walk; the source loop below does the same for
                // iSrc.
                group.add((Tag)doc.get(iDoc));
                ((Tag)doc.get(iDoc)).matched = true;
            }
            // mark remaining source tags as deleted
            while (++iSrc < src.size() && src.get(iSrc).isTag())
            {
                ((Tag)src.get(iSrc)).deleted = true;
            }
        }

        // compile the new source tag+text list
        for (int i=0, max=src.size(); i < max; i++)
        {
            TextOrTag xSrc = src.get(i); 

            // add text
            if (xSrc.isText()) 
            {
                newSrc.add(xSrc);
                continue;
            }
            // add src tags
            Tag srcTag = (Tag)xSrc;

            // A matched source tag is replaced by its whole group of document tags; unmatched or
            // deleted source tags are dropped.
            if (!srcTag.deleted && srcTag.matched)
                newSrc.addAll(srcTag.mappedTags);
        }


        if (debug) 
        {
            System.err.println("LEVSRC=");
            for (int i=0, max=src.size(); i < max; i++)
                System.err.println("  " + src.get(i));
            System.err.println("LEVTRG=");
            for (int i=0, max=trg.size(); i < max; i++)
                System.err.println("  " + trg.get(i));
        }

        for (int i=0, max=trg.size(); i < max; i++)
        {
            TextOrTag xTrg = trg.get(i); 

            // add text
            if (xTrg.isText()) 
            {    
                newTrg.add(xTrg);
                continue;
            }

            // add mapped src tags
            Tag trgTag = (Tag)xTrg; 
            // Target tags are tied to source tags by id, so the target receives the same document
            // tags its source tag was mapped to.
            Tag srcTag = src.getTagById(trgTag.getId());
            
            if (srcTag == null)
            {
                // A target-only tag survives only as added formatting; anything else is left out
                // and counted as a hard difference.
                if (isAddedFormatting(trgTag))
                    newTrg.add(xTrg);
                else 
                    iHardDiff++;
            }
            else if (!srcTag.deleted && srcTag.matched)
                newTrg.addAll(srcTag.mappedTags);
        }


        // find missing tags in new list for penalty score
        ArrayList<Tag> docTags = doc.getTagList();

        for (int i=0, max=docTags.size(); i < max; i++) 
        {
            // Each document tag that was never put into a group counts as one missing tag.
            if (!docTags.get(i).matched)
                iDiff++;
        }

        if (! validateNewTu(tu, newSrc, newTrg)) 
        {
            newSrc = src.getTextOnly();
            newTrg = trg.getTextOnly();
            
            // After salvageSurroundingTags, iDiff is recomputed from tag counts: 4 document tags
            // and 1 tag left in newSrc give 3.
            salvageSurroundingTags(doc, newSrc, newTrg);
            
            iDiff = doc.getTagCount() - newSrc.getTagCount();
        }

        if (debug) 
        {
            System.err.println("LEVDOC=" + doc);
            System.err.println("LEVSRC=" + newSrc);
            System.err.println("LEVTRG=" + newTrg);
            System.err.println("Tag diffs: " + iDiff + " hard diffs: " + iHardDiff + "\n");
        }

        updateTu(tu, newSrc, newTrg, iDiff, iHardDiff);
        // The document list's tags carry matched flags set during this call; reset is invoked on
        // it once the result has been stored.
        docSegmentList.reset();
    }
    
    private int getLastTagIndex(TextTagList list)
    {
        int result;
        // Walks back from the last index while the element before is a tag, returning where the
        // final tag run starts: [text, tag, tag] gives 1, [tag, text] gives 0, an empty list gives
        // -1. The last element itself is not checked.
        for (result = list.size() - 1; result > 0; result--)
        {
            if(!list.get(result - 1).isTag())
                break;
        }
        return result;
    }

    private boolean isAddedFormatting(Tag tag)
    {
        // True for a BX tag whose type is renderable formatting, or for any EX tag regardless of
        // its type.
        return (XliffUtils.isRenderableFormattingType(tag.getType()) && 
                tag.getName().equals(PlaceableTagName.BX.tagName())) ||
                tag.getName().equals(PlaceableTagName.EX.tagName());
    }

    private TextTagList removeRealTagsFromTarget(TextTagList src, TextTagList trg)
    {
        Iterator<TextOrTag> it = trg.iterator();
        
        while (it.hasNext())
        {
            Object obj = it.next();
            
            if (obj instanceof Tag)
            {
                Tag trgTag = (Tag) obj;
                Tag srcTag = src.getTagById(trgTag.getId());
                
                // Removes from the target list itself every tag whose id also appears in the
                // source and every PH or X tag, leaving only tags the target added on its own.
                if (srcTag != null || trgTag.isPH() || trgTag.isX())
                    it.remove();
            }
        }
        
        return trg;
    }
}
