/*
 * Runs glossary term recognition on both the source side and the target side of a batch. It
 * produces two parallel lists of Range-keyed maps, with one entry per query item. A processor is
 * built for a side only when the configuration enables that side; a disabled side passes null to
 * the inherited highlightInternal. Each query item is paired with the next term list from the
 * search result by advancing both iterators together. recognizeSegment reads the source and target
 * text from XLIFF segments, while recognizeText uses the same plain string for both sides.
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
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionConfiguration;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionInfo;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionResult;
import org.brarimex.tm3.commonlayer.solr.termrecognition.IRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;

public class GlossaryRecognition extends AbstractGlossaryRecognition {

  /**
   * Package-private and created with each instance, then handed to the base class through
   * getTermRecognition.
   */
  IRecognition _termRecognition = Recognition.newInstance();

  public static GlossaryRecognition newInstance() {
    return new GlossaryRecognition();
  }

  private GlossaryRecognition() {
  }

  @Override
  public GlossaryRecognitionResult recognizeSegment(SegmentSearchResult<Term> searchResult,
                                                    GlossaryRecognitionConfiguration configuration, SegmentQuery query)
      throws InvalidArgumentException {

    GlossaryRecognitionResult result = new GlossaryRecognitionResult();
    List<Map<Range, List<GlossaryRecognitionInfo>>> sourceList = new ArrayList<>();
    List<Map<Range, List<GlossaryRecognitionInfo>>> targetList = new ArrayList<>();
    // Each processor stays null when its side is disabled, and that null is what highlightInternal
    // receives for the side.
    RecognitionProcessor srcProcessor = null;
    RecognitionProcessor tgtProcessor = null;

    if (configuration.isSourceEnable()) {
      srcProcessor = getProcessor(configuration, configuration.getSourceLocale());
    }
    if (configuration.isTargetEnable()) {
      tgtProcessor = getProcessor(configuration, configuration.getTargetLocale());
    }

    // The search result is advanced once per segment with no hasNext check, so it must hold at
    // least as many term lists as the query has segments.
    Iterator<List<Term>> iterator = searchResult.iterator();
    Iterator<XliffSegment> segments = query.getValues().iterator();
    while (segments.hasNext()) {
      List<Term> terms = iterator.next();
      // A null term list becomes an empty list before recognition.
      terms = (terms == null) ? new ArrayList<>() : terms;

      XliffSegment segment = segments.next();
      // getCleanValue is called with true for the source text and with false for the target text
      // of the same segment.
      String sourceValue = getCleanValue(segment, true);
      String targetValue = getCleanValue(segment, false);

      // get recognition result for this single segment
      GlossaryRecognitionResult internal = highlightInternal(srcProcessor, tgtProcessor, sourceValue, targetValue,
                                                             terms);

      // Both lists grow by one entry per segment, so index i in sourceList and index i in
      // targetList describe the same segment.
      sourceList.add((Map) internal.getSourceResult().get(0));
      targetList.add((Map) internal.getTargetResult().get(0));
    }

    result.setSourceResult(sourceList);
    result.setTargetResult(targetList);
    return result;
  }

  @Override
  public GlossaryRecognitionResult recognizeText(SegmentSearchResult<Term> searchResult,
                                                 GlossaryRecognitionConfiguration configuration, TextQuery query)
      throws InvalidArgumentException {

    GlossaryRecognitionResult result = new GlossaryRecognitionResult();
    List<Map<Range, List<GlossaryRecognitionInfo>>> sourceList = new ArrayList<>();
    List<Map<Range, List<GlossaryRecognitionInfo>>> targetList = new ArrayList<>();
    RecognitionProcessor srcProcessor = null;
    RecognitionProcessor tgtProcessor = null;

    if (configuration.isSourceEnable()) {
      srcProcessor = getProcessor(configuration, configuration.getSourceLocale());
    }
    if (configuration.isTargetEnable()) {
      tgtProcessor = getProcessor(configuration, configuration.getTargetLocale());
    }

    Iterator<List<Term>> iterator = searchResult.iterator();
    Iterator<String> cleanValues = query.iterator();
    while (cleanValues.hasNext()) {
      String sourceValue = cleanValues.next();
      // Plain text has no separate target, so the same string is checked by both the source
      // processor and the target processor.
      String targetValue = sourceValue;

      // get recognition result for this single segment
      GlossaryRecognitionResult internal = highlightInternal(srcProcessor, tgtProcessor, sourceValue, targetValue,
                                                             iterator.next());

      sourceList.add((Map) internal.getSourceResult().get(0));
      targetList.add((Map) internal.getTargetResult().get(0));
    }

    result.setSourceResult(sourceList);
    result.setTargetResult(targetList);

    return result;
  }

  @Override
  protected IRecognition getTermRecognition() {
    return _termRecognition;
  }
}
