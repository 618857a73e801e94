/*
 * Concrete matcher that searches texts one term at a time. For blacklists it matches each term's
 * text in the query text. For glossaries it matches term sources in the source text and term
 * targets in the target text, each side only when its processor is non-null. Hits go into TreeMaps
 * ordered by RangeComparator, so result maps iterate by offset and then length, and each result
 * list holds exactly one map.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation3.solr.model.highlight.MatchRange;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionInfo;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionResult;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionInfo;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionResult;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;

class Recognition extends AbstractRecognition {

  /**
   * Package code gets instances here, since the constructor is private.
   */
  protected static Recognition newInstance() {
    return new Recognition();
  }

  private Recognition() {
  }

  @Override
  public BlacklistRecognitionResult recognizeBlacklistTerms(RecognitionProcessor processor, String queryText,
                                                            java.util.List<BlacklistTerm> terms) {
    BlacklistRecognitionResult result = new BlacklistRecognitionResult();

    // The comparator makes ranges with equal offset and length the same key, so different terms
    // that hit the same span share one info list.
    Map<Range, java.util.List<BlacklistRecognitionInfo>> mapResult = new TreeMap<Range, java.util.List<BlacklistRecognitionInfo>>(new RangeComparator());
    // terms must be non-null; through highlightInternal this is only reached with a non-empty
    // list.
    for (BlacklistTerm term : terms) {

      Map<MatchRange, MutableInt> contextResult = recognize(
          term.getText(), queryText, processor);
      // update dictionary with recognition result
      updateBlacklistResult(contextResult, mapResult, term);
    }

    java.util.List<Map<Range, List<BlacklistRecognitionInfo>>> list = new ArrayList<Map<Range, java.util.List<BlacklistRecognitionInfo>>>();
    list.add(mapResult);
    result.setResult(list);
    return result;
  }

  @Override
  public GlossaryRecognitionResult recognizeTerms(RecognitionProcessor srcProcessor,
                                                  RecognitionProcessor tgtProcessor,
                                                  String sourceText,
                                                  String targetText,
                                                  java.util.List<Term> terms) {
    GlossaryRecognitionResult result = new GlossaryRecognitionResult();

    java.util.List<Map<Range, List<GlossaryRecognitionInfo>>> list = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();

    Map<Range, java.util.List<GlossaryRecognitionInfo>> mapResult = new TreeMap<Range, java.util.List<GlossaryRecognitionInfo>>(new RangeComparator());

    // matching for source values
    if (srcProcessor != null) {
      for (Term term : terms) {
        Map<MatchRange, MutableInt> sourceContextResult = recognize(
            term.getSource(), sourceText, srcProcessor);

        // update dictionary with recognition result
        updateGlossaryResult(sourceContextResult, mapResult, term);
      }
    }

    list.add(mapResult);
    result.setSourceResult(list);

    // A fresh map keeps target hits apart from the source hits already stored in the source
    // result.
    mapResult = new TreeMap<Range, java.util.List<GlossaryRecognitionInfo>>(new RangeComparator());

    // matching for target values
    if (tgtProcessor != null) {
      for (Term term : terms) {
        Map<MatchRange, MutableInt> targetContextResult = recognize(
            term.getTarget(), targetText, tgtProcessor);
        // update dictionary with recognition result
        updateGlossaryResult(targetContextResult, mapResult, term);
      }
    }

    // A new list likewise keeps the target result separate from the list already passed to
    // setSourceResult.
    list = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();
    list.add(mapResult);
    result.setTargetResult(list);

    return result;
  }
}
