package org.brarimex.tm3.penalizer2.tag.old;

import java.util.ArrayList;

import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer.util.TextTagList.Tag;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;
import org.brarimex.tm3.penalizer2.Match;

public class TmMatchLeveragerExact
    extends TmMatchLeverager
{
  static boolean debug = false;

  @Override
  public void leverage(Match tu, TextTagList docSegmentList)
  {
    int iDiff = 0;
    int iHardDiff = 0;
    TextTagList doc = docSegmentList;
    TextTagList src = tu.getSourceList();
    TextTagList trg = tu.getTargetList();
    TextTagList newSrc = new TextTagList();
    TextTagList newTrg = new TextTagList();

    if (debug)
    {
      System.err.println();
      System.err.println("DOC=" + doc);
      System.err.println("SRC=" + src);
      System.err.println("TRG=" + trg);
    }

    // if doc has no tags, just grab the text parts and leave it
    // as is.
    if (doc.getTagCount() == 0)
    {
      // copy and forget - no tag changes...
      updateTu(tu,
               src.getTextOnly(), trg.getTextOnly(),
               0, 0);
      // This returns before the reset at the end, so the doc segment is left as it was on this
      // path.
      return;
    }

    int iSrc = 0;

    // walk through doc & src in step, pairing tokens at the same position.
    int maxx = Math.max(doc.size(), src.size());
    // iDoc and iSrc always advance together, so tokens are paired purely by position,
    // max(doc.size(), src.size()) times. A source tag that lines up with doc text or with nothing
    // is never marked matched, so it is dropped below.
    for (int iDoc = 0; (iDoc < maxx) || (iSrc < maxx); ++iDoc, ++iSrc)
    {
      TextOrTag xDoc = iDoc < doc.size() ? doc.get(iDoc) : null;
      TextOrTag xSrc = iSrc < src.size() ? src.get(iSrc) : null;

      // doc/src match!
      if ((xDoc != null && xDoc.isText()) && (xSrc != null && xSrc.isText()))
      {
        // this is okay - just leave the doc and tm sides matched...
      }
      // doc/src tags!
      else if ((xDoc != null && xDoc.isTag()) && (xSrc != null && xSrc.isTag()))
      {
        // matching source/doc tags get kept, using the doc version.
        ArrayList<Tag> group = new ArrayList<Tag>();
        // The source tag maps to the doc tag, so both newSrc and newTrg carry the doc's version of
        // the tag.
        group.add((Tag) xDoc);
        ((Tag) xDoc).matched = true;
        ((Tag) xSrc).matched = true;
        ((Tag) xSrc).mappedTags = group;
      }
      // doc-src tag discrepancy. punt.
      else if (xDoc != null && xDoc.isTag())
      {
        // here the doc has a tag, but the src has text or nothing.
        ++iHardDiff;
      }
    }

    // build newSrc - source text plus, for each matched source tag,
    // the doc tags it maps to.
    int max = src.size();
    for (int i=0; i < max; ++i)
    {
      TextOrTag xSrc = src.get(i);

      if (xSrc.isText())
      {
        newSrc.add(xSrc);
      }

      else
      {
        // matched tag: add its mapped tags (from doc!).
        Tag srcTag = (Tag) xSrc;
        // Unmatched or deleted source tags are left out; only their text neighbours survive.
        if (!srcTag.deleted && srcTag.matched)
        {
          newSrc.addAll(srcTag.mappedTags);
        }
      }
    }

    // build newTrg - all hard text and corresponding tags (if any)
    // from source count. verify all tags.
    int max1 = trg.size();
    for (int i=0; i < max1; ++i)
    {
      TextOrTag xTrg = trg.get(i);

      // hard text translation only!
      if (xTrg.isText())
      {
        newTrg.add(xTrg);
      }

      // has a src tag? add it in.
      else
      {
        Tag trgTag = (Tag) xTrg;
        // Target tags are placed through their source tag's id, so a target tag whose source tag
        // went unmatched is dropped too.
        Tag srcTag = src.getTagById(trgTag.getId());
        if (srcTag == null)
        {
          // this is a bit of a hack... if the trg tag doesn't appear
          // in the source text (i.e. it's only in the doc tags and
          // hence the penalized tag counts) but it IS one of a finite
          // number of tags (BPT/EPT/BX/EX, which all imply delimited text
          // snippets that don't get translated) then we need to allow
          // it to be inserted to keep the trans text in step.

          if (XliffUtils.isRenderableFormattingType(trgTag.getType()) &&
              (trgTag.getName().equals(PlaceableTagName.BPT.tagName()) ||
               trgTag.getName().equals(PlaceableTagName.BX.tagName()) ||
               trgTag.getName().equals(PlaceableTagName.EPT.tagName()) ||
               trgTag.getName().equals(PlaceableTagName.EX.tagName())))
          {
            newTrg.add(xTrg);
          }
          else
          {
            // if the doc->src matching did its job right, then we shouldn't
            // have anything here.
          }
        }
        else
        {
          if (!srcTag.deleted && srcTag.matched)
              {
            newTrg.addAll(srcTag.mappedTags);
              }
        }
      }
    }

    if (debug)
    {
      System.err.println("LEVSRC=");
      int max2 = newSrc.size();
      for (int i=0; i < max2; ++i) System.err.println("  " + newSrc.get(i));

      System.err.println("LEVTRG=");
      int max3 = newTrg.size();
      for (int i=0; i < max3; ++i) System.err.println("  " + newTrg.get(i));

      System.err.println("iHardDiff=" + iHardDiff);
    }

    if (validateNewTu(tu, newSrc, newTrg))
    {
      /* EMPTY */
    }
    else
    {
      // If validation fails, both sides fall back to plain text. iDiff counts the doc tags not
      // salvaged, e.g. 4 doc tags with 1 salvaged gives 3.
      newSrc = src.getTextOnly();
      newTrg = trg.getTextOnly();

      // fall back to text only, salvaging surrounding tags from doc.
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

    // On the validated path iDiff stays 0 and only iHardDiff is reported.
    updateTu(tu, newSrc, newTrg, iDiff, iHardDiff);

    // clean up doc segment now that it's all well-formed
    docSegmentList.reset();
  }
}
