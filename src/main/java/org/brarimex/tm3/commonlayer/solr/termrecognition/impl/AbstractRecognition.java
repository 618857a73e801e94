/*
 * Shared matching helpers for Recognition. recognize runs one term against a text through the
 * processor's match processor and returns the match ranges with their tag flags. The update
 * methods then turn each flag value into a fuzzy marker and file the hit under its offset/length
 * range in a map the caller owns. Matches of several terms on the same range accumulate in one
 * list.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.impl;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;
import org.brarimex.foundation3.solr.model.highlight.MatchRange;
import org.brarimex.foundation3.solr.model.highlight.TagType;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionInfo;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionInfo;
import org.brarimex.tm3.commonlayer.solr.termrecognition.IRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;

abstract class AbstractRecognition implements IRecognition {

  /**
   * Renders the flag value as tag names with TagType.append. The match counts as fuzzy when a
   * fuzzy or stem tag is present and no exact or case tag is; a value carrying both kinds counts
   * as not fuzzy.
   */
  protected boolean getFuzzy(int value) {
    StringBuilder builder = new StringBuilder();
    TagType.append(builder, value);
    String tags = builder.toString();

    return (tags.contains("FUZZY")
        || tags.contains("STEM")
        || tags.contains("FOLDSTEM")
        || tags.contains("FOLDFUZZY"))
        && !(tags.contains("EXACT") || tags.contains("CASE"));
  }

  protected Map<MatchRange, MutableInt> recognize(String text,
      String queryText, RecognitionProcessor processor) {
    // The searched text is given to match first; then the term text is passed to query, and the
    // processed hits collect in the context.
    MatchPostProcessorContext contextResult = new MatchPostProcessorContext();
    processor.getMatchProcessor().match(queryText);
    processor.getMatchProcessor().query(text).process(contextResult);
    return contextResult.getInfos();
  }

  protected void updateBlacklistResult(
      Map<MatchRange, MutableInt> contextResult,
      Map<Range, java.util.List<BlacklistRecognitionInfo>> result,
      BlacklistTerm term) {
    for (Map.Entry<MatchRange, MutableInt> entry : contextResult.entrySet()) {
      MatchRange range = entry.getKey();
      boolean fuzzy = getFuzzy(entry.getValue().intValue());

      // update term status - is fuzzy or not
      term.setFuzzy(fuzzy);

      // The same term object is updated for every hit, so after the loop its fuzzy flag holds the
      // value of the last entry iterated, while each info keeps its own flag.
      BlacklistRecognitionInfo info = new BlacklistRecognitionInfo(term, fuzzy);

      // MatchRange stores start and end, while Range stores offset and length: a hit from 4 to 9
      // becomes Range(4, 5).
      Range termIndexRange = new Range(range.getStart(), range.getEnd() - range.getStart());
      if (result.containsKey(termIndexRange)) {
        result.get(termIndexRange).add(info);
        continue;
      }
      java.util.List<BlacklistRecognitionInfo> bt = new ArrayList<BlacklistRecognitionInfo>();
      bt.add(info);
      result.put(termIndexRange, bt);
    }
  }

  protected void updateGlossaryResult(
      Map<MatchRange, MutableInt> contextResult,
      Map<Range, java.util.List<GlossaryRecognitionInfo>> result, Term term) {
    for (Map.Entry<MatchRange, MutableInt> entry : contextResult.entrySet()) {
      MatchRange range = entry.getKey();
      boolean fuzzy = getFuzzy(entry.getValue().intValue());

      // create index range and glossary highlight info object
      Range termIndexRange = new Range(range.getStart(), range.getEnd() - range.getStart());
      term.setFuzzy(fuzzy);
      GlossaryRecognitionInfo info = new GlossaryRecognitionInfo(term, fuzzy);

      if (result.containsKey(termIndexRange)) {
        result.get(termIndexRange).add(info);
        continue;
      }

      java.util.List<GlossaryRecognitionInfo> bt = new ArrayList<GlossaryRecognitionInfo>();
      bt.add(info);
      result.put(termIndexRange, bt);
    }
  }
}
