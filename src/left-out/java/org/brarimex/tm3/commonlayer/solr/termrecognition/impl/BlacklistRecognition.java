/*
 * Runs blacklist term recognition over a batch of query entries. Each entry is paired with the
 * next term list from the search result by advancing both iterators in step. For each entry, the
 * inherited highlightInternal builds a result, and only its first Range-keyed map is kept. The
 * collected maps, in query order, become the final result. The recognition engine comes from
 * Recognition.newInstance and reaches the base class through getTermRecognition.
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
   * Created with each instance and returned by getTermRecognition, so every BlacklistRecognition
   * has its own engine.
   */
  private IRecognition _termRecognition = Recognition.newInstance();

  public static BlacklistRecognition newInstance() {
    return new BlacklistRecognition();
  }

  /**
   * Private, so instances can only be obtained through newInstance.
   */
  private BlacklistRecognition() {
  }

  @Override
  public BlacklistRecognitionResult recognizeSegment(SegmentSearchResult<BlacklistTerm> searchResult,
                                                     BlacklistRecognitionConfiguration configuration,
                                                     SegmentQuery query)
      throws InvalidArgumentException {

    BlacklistRecognitionResult finalResult = new BlacklistRecognitionResult();

    RecognitionProcessor processor = getProcessor(configuration);

    // This iterator is advanced once per segment with no hasNext check, so the search result must
    // hold at least as many term lists as the query has segments.
    Iterator<List<BlacklistTerm>> iterator = searchResult.iterator();
    List<Map<Range, List<BlacklistRecognitionInfo>>> list = new ArrayList<>();
    Iterator<XliffSegment> segments = query.getValues().iterator();

    while (segments.hasNext()) {
      List<BlacklistTerm> terms = iterator.next();
      // A missing term list is replaced with an empty one, so highlightInternal never receives
      // null for this segment.
      terms = (terms == null) ? new ArrayList<>() : terms;

      // Recognition runs against the segment's target text, including whitespace, not against the
      // source.
      String cleanValue = segments.next().getTarget().getTextWithWhite();

      // A null target text is checked as an empty string.
      cleanValue = (cleanValue == null) ? "" : cleanValue;

      BlacklistRecognitionResult result = highlightInternal(processor, cleanValue, terms);

      // Only the first map of the per-segment result is taken, so the output list holds exactly
      // one entry per segment, in segment order.
      list.add((Map) result.getResult().get(0));
    }

    finalResult.setResult(list);
    return finalResult;
  }

  @Override
  public BlacklistRecognitionResult recognizeText(SegmentSearchResult<BlacklistTerm> searchResult,
                                                  BlacklistRecognitionConfiguration configuration, TextQuery query)
      throws InvalidArgumentException {

    BlacklistRecognitionResult finalResult = new BlacklistRecognitionResult();
    List<Map<Range, List<BlacklistRecognitionInfo>>> list = new ArrayList<>();
    RecognitionProcessor processor = getProcessor(configuration);

    Iterator<List<BlacklistTerm>> iterator = searchResult.iterator();
    Iterator<String> cleanValues = query.iterator();

    // Unlike recognizeSegment, neither the text value nor the term list is replaced when null
    // before it is passed to highlightInternal.
    while (cleanValues.hasNext()) {

      String cleanValue = cleanValues.next();

      BlacklistRecognitionResult result = highlightInternal(processor,
                                                            cleanValue, iterator.next());

      list.add((Map) result.getResult().get(0));
    }

    finalResult.setResult(list);
    return finalResult;
  }

  @Override
  protected IRecognition getTermRecognition() {
    return _termRecognition;
  }
}
