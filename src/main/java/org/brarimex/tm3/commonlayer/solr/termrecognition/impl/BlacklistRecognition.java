/*
 * Entry point for blacklist recognition over whole queries. Both methods build one processor from
 * the configuration. They then walk the query texts and the search result's per-text term lists in
 * step, run highlightInternal for each pair, and collect the single range map from each run into
 * one result list. The output has one map per query text, in query order, and a map is empty when
 * nothing matched.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionConfiguration;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionInfo;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionResult;
import org.brarimex.tm3.commonlayer.solr.termrecognition.IRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;

public class BlacklistRecognition extends AbstractBlacklistRecognition {
  /**
   * Shared matcher that highlightInternal reaches through getTermRecognition.
   */
  private IRecognition _termRecognition = Recognition.newInstance();

  public static BlacklistRecognition newInstance() {
    return new BlacklistRecognition();
  }

  /**
   * Instances are created through newInstance.
   */
  private BlacklistRecognition() {
  }

  public BlacklistRecognitionResult recognizeSegment(
      SegmentSearchResult<BlacklistTerm> searchResult,
      BlacklistRecognitionConfiguration configuration, SegmentQuery query)
      throws InvalidArgumentException {
    BlacklistRecognitionResult finalResult = new BlacklistRecognitionResult();

    RecognitionProcessor processor = getProcessor(configuration);
    Iterator<java.util.List<BlacklistTerm>> iterator = searchResult.iterator();

    java.util.List<Map<Range, List<BlacklistRecognitionInfo>>> list = new ArrayList<Map<Range, java.util.List<BlacklistRecognitionInfo>>>();
    String cleanValue;
    // The segments drive the loop. The search result must supply a term list for every segment, or
    // iterator.next() throws NoSuchElementException.
    for (Iterator<XliffSegment> iterator2 = query.getValues().iterator(); iterator2.hasNext();) {
      java.util.List<BlacklistTerm> terms = iterator.next();
      if (terms == null) {
        terms = new ArrayList<BlacklistTerm>();
      }
      XliffSegment segment = iterator2.next();

      // Only the segment's target text is searched for blacklist terms, and a null text is treated
      // as empty.
      cleanValue = segment.getTarget().getTextWithWhite();
      if (cleanValue == null) {
        cleanValue = "";
      }

      BlacklistRecognitionResult internal = this.highlightInternal(processor,
          cleanValue, terms);
      // Element 0 exists here: Recognition always adds one map, and checkResult adds one when no
      // matching ran.
      java.util.Map<Range, java.util.List<BlacklistRecognitionInfo>> result = internal.getResult()
          .get(0);
      list.add(result);
    }
    finalResult.setResult(list);
    return finalResult;
  }

  public BlacklistRecognitionResult recognizeText(
      SegmentSearchResult<BlacklistTerm> searchResult,
      BlacklistRecognitionConfiguration configuration,
      TextQuery query) throws InvalidArgumentException {
    BlacklistRecognitionResult finalResult = new BlacklistRecognitionResult();
    java.util.List<Map<Range, java.util.List<BlacklistRecognitionInfo>>> list = new ArrayList<Map<Range, java.util.List<BlacklistRecognitionInfo>>>();
    RecognitionProcessor processor = getProcessor(configuration);

    Iterator<java.util.List<BlacklistTerm>> iterator = searchResult.iterator();

    for (Iterator<String> iterator2 = query.iterator(); iterator2.hasNext();) {
      String cleanValue = iterator2.next();
      // Unlike recognizeSegment, this passes a null term list through; highlightInternal treats it
      // like an empty list.
      BlacklistRecognitionResult internal = this.highlightInternal(processor,
          cleanValue,
          iterator.next());
      java.util.Map<Range, java.util.List<BlacklistRecognitionInfo>> mapResult = internal.getResult()
          .get(0);
      list.add(mapResult);
    }
    finalResult.setResult(list);

    return finalResult;
  }

  @Override
  protected IRecognition getTermRecognition() {
    return _termRecognition;
  }
}
