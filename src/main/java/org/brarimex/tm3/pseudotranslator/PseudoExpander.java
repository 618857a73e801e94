/*
 * Fills each segment's target with a lengthened copy of its source. pseudoExpand checks the
 * percentage, stores it as a fraction in _expansion, registers a phase and walks the paragraphs.
 * For each paragraph, process creates one length budget and passes it through pseudoExpandSegment
 * to pseudoExpandContent. pseudoExpandContent copies tags, keeps plain text and lengthens only the
 * last text holder, using pseudoExpandText. Whatever budget one segment leaves is what the next
 * segment of the same paragraph gets.
 */
package org.brarimex.tm3.pseudotranslator;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * Pseudoexpander component which is responsible for creating
 * correct target based on the modifications specified in the config
 */
public class PseudoExpander
{
  private ProcessStatusListener _listener;

  /**
   * Created once per instance, so every phase this instance registers carries the same date.
   */
  private Date   _sessionDate  = new Date();

  /**
   * Fraction of a segment's total text length that is appended to its last text holder;
   * pseudoExpand overwrites it before any paragraph is processed.
   */
  private float  _expansion = 0.15f;

  public void setConfiguration(Configuration config)
  {
  }

  public void setListener(ProcessStatusListener listener)
  {
    _listener = listener;
  }

  /*
   * task: pseudo expand
   */
  public void pseudoExpand(XliffDocument document, int percentage)
  {
    // Checked before the document is touched, so a bad percentage leaves the document unchanged.
    if(percentage < 1 || percentage > 100)
    {
      throw new InvalidArgumentException("expansion percentage " + percentage + " must be in range [1..100]") ;
    }

    // Example: 20 becomes 0.2, and 100 becomes 1.0, so the appended prefix can reach the whole
    // segment text.
    _expansion = percentage / 100.0f;

    // The returned phase id, not the literal name, is what gets written onto each target.
    String phaseid = PhaseHelper.registerPhase(document, "pseudoexpansion", _sessionDate);

    // process every paragraph of the document
    XliffDocument.XliffParagraphIterator it = document.getParagraphIterator();
    while(it.hasNext())
    {
      process(it.next(), phaseid);
    }
   }

  /*
   * pseudo expand paragraph
   */
  private void process(XliffParagraph paragraph, String phaseName)
  {
    int limit = paragraph.getMaxlen();
    // A max length of zero or below is treated as no limit.
    if(limit <= 0)limit = Integer.MAX_VALUE;
    // One budget per paragraph: each segment subtracts what it used, so later segments get only
    // what earlier ones left.
    MutableInt  maxlen = new MutableInt(limit);

    Iterator iterator = paragraph.getSegmentsIterator().iterator();
    while (iterator.hasNext())
    {
      XliffSegment segment = (XliffSegment)iterator.next();
      pseudoExpandSegment(paragraph, segment, phaseName, maxlen);
    }
    paragraph.update();
  }


  /*
   * expand segment source to target
   */
  private void pseudoExpandSegment(XliffParagraph paragraph, XliffSegment segment, String phaseName, MutableInt maxlen)
  {
    // The target is replaced first, so the score, state and phase setters below act on the new
    // target.
    segment.updateTarget(pseudoExpandContent(segment.getSource(), maxlen));
    segment.getTarget().updateScore(0);
    segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
    segment.getTarget().updatePhaseName(phaseName);
  }


  /*
   * copies content and expands the last non-tag text fragment as we go.
   */
  private TranslatableContentBuilder.TranslatableContent pseudoExpandContent(XliffContent content, MutableInt maxlen)
  {
    XliffTranslatableContentBuilder contentbuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
    List<TextHolder> contentholders = XliffUtils.getContentAsList(content);
    StringBuffer fulltext = new StringBuffer();
    int lastTextIndex = 0;
    for(int i=0, size=contentholders.size(); i<size; i++)
    {
      TextHolder contentholder = contentholders.get(i);
      if(!((Object)contentholder instanceof TypedPlaceable))
      {
        fulltext.append(contentholder.getText());
        lastTextIndex = i;
      }
    }
    int len = 0;

    for(int i=0, size=contentholders.size(); i<size; i++)
    {
      TextHolder contentholder = contentholders.get(i);
      if((Object)contentholder instanceof TypedPlaceable)
      {
        TypedPlaceable tag = (TypedPlaceable)(Object)contentholder;
        if(tag.isIsolated())
        {
          contentbuilder.addIsolatedPlaceable(tag);
        }
        else
        {
          contentbuilder.addPlaceable(tag);
        }
      }
      else
      {
        // Once the budget is spent, further text is dropped, but tags are still copied.
        if(len >= maxlen.intValue())
        {
        }
        else if(i < lastTextIndex)
        {
          // all but last text holder
          String text = contentholder.getText();
          if(len + text.length() > maxlen.intValue())
          {
            text = text.substring(0, maxlen.intValue()-len);
          }
          contentbuilder.addText(text);
          len += text.length();
        }
        else if(i == lastTextIndex)
        {
          // Only this holder is lengthened, and the suffix comes from the text of all holders
          // joined together.
          String translation = pseudoExpandText(contentholder.getText(), fulltext.toString());
          if(len + translation.length() > maxlen.intValue())  //truncate on the last textholder
          {
            contentbuilder.addText(translation.substring(0, maxlen.intValue()-len));
            len = maxlen.intValue();
          }
          else
          {
            contentbuilder.addText(translation);
            len += translation.length();
          }
        }
      }
    }

    // Example at 15%: with a budget of 10, the source "abcd" becomes "abcda" (5 characters), which
    // leaves 5 for the next segment.
    maxlen.setValue(Math.max(0, maxlen.intValue()-len));
    return contentbuilder.getTranslatableContent();
  }

  private String pseudoExpandText(String text, String fulltext)
  {
    if(StringUtils.isEmpty(fulltext))
    {
      return text;
    }
    int desiredLen = (int)((float)fulltext.length() * _expansion);
    // Example: fulltext "Hello world" (11 characters) at 0.15 gives 1.65, cut to 1, so "H" is
    // appended; at 0.5 it gives 5, so "Hello" is appended.
    return text + fulltext.substring(0,Math.max(1,desiredLen));
  }

  private void speak(String line)
  {
    if(_listener == null)return;
    try
    {
      _listener.listen(-1, -1, line);
    }
    catch(IOException ex)
    {
      // An IOException from the listener becomes a UserAbortException, which ends the run.
      throw new UserAbortException();
    }
  }


}
