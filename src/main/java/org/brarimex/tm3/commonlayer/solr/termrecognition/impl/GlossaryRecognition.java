/*
 * Entry point for glossary recognition over queries, producing separate source-side and
 * target-side results. A source or target processor is built only when that side is enabled in the
 * configuration. A disabled side keeps a null processor, and Recognition then returns an empty map
 * for that side. Each query item is paired with the next term list from the search result and run
 * through highlightInternal. The single map from each side is appended, so both output lists have
 * one entry per query item, in order.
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
   * Package-visible matcher returned by getTermRecognition.
   */
  IRecognition _termRecognition = Recognition.newInstance();

  public static GlossaryRecognition newInstance() {
    return new GlossaryRecognition();
  }

  private GlossaryRecognition() {

  }

  public GlossaryRecognitionResult recognizeSegment(
      SegmentSearchResult<Term> searchResult,
      GlossaryRecognitionConfiguration configuration, SegmentQuery query)
      throws InvalidArgumentException {
    GlossaryRecognitionResult result = new GlossaryRecognitionResult();

    java.util.List<Map<Range, List<GlossaryRecognitionInfo>>> sourceResult = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();

    java.util.List<Map<Range, List<GlossaryRecognitionInfo>>> targetResult = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();

    RecognitionProcessor srcProcessor = null;
    RecognitionProcessor tgtProcessor = null;

    // Locales are checked only for enabled sides, so a missing target locale is accepted when
    // target recognition is off.
    if (configuration.isSourceEnable()) {
      srcProcessor = getProcessor(configuration,
          configuration.getSourceLocale());
    }

    if (configuration.isTargetEnable()) {
      tgtProcessor = getProcessor(configuration,
          configuration.getTargetLocale());
    }

    Iterator<java.util.List<Term>> iterator = searchResult.iterator();
    String sourceText;

    String targetText;
    // Term lists are taken in step with the segments; if there are fewer term lists than segments,
    // iterator.next() throws NoSuchElementException.
    for (Iterator<XliffSegment> iterator2 = query.getValues().iterator(); iterator2.hasNext();) {
      java.util.List<Term> terms = iterator.next();
      if (terms == null) {
        terms = new ArrayList<Term>();
      }

      XliffSegment segment = iterator2.next();
      // Source text is matched against term sources and target text against term targets; on each
      // side a null text becomes an empty string.
      sourceText = getCleanValue(segment, true);
      targetText = getCleanValue(segment, false);

      GlossaryRecognitionResult internal = this.highlightInternal(
          srcProcessor, tgtProcessor, sourceText, targetText, terms);

      // Element 0 exists on both sides, because each side is either set by Recognition or filled
      // by checkResult.
      Map<Range, java.util.List<GlossaryRecognitionInfo>> sourceMapResult = internal.getSourceResult()
          .get(0);
      sourceResult.add(sourceMapResult);

      Map<Range, java.util.List<GlossaryRecognitionInfo>> targetMapResult = internal.getTargetResult()
          .get(0);
      targetResult.add(targetMapResult);
    }

    result.setSourceResult(sourceResult);
    result.setTargetResult(targetResult);

    return result;
  }

  public GlossaryRecognitionResult recognizeText(
      SegmentSearchResult<Term> searchResult,
      GlossaryRecognitionConfiguration configuration,
      TextQuery query)
          throws InvalidArgumentException {
    GlossaryRecognitionResult result = new GlossaryRecognitionResult();

    java.util.List<Map<Range, List<GlossaryRecognitionInfo>>> sourceResult = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();
    java.util.List<Map<Range, List<GlossaryRecognitionInfo>>> targetResult = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();

    RecognitionProcessor srcProcessor = null;
    RecognitionProcessor tgtProcessor = null;

    // Uses the same enablement rules as recognizeSegment, so a disabled side yields one empty map
    // per text.
    if (configuration.isSourceEnable()) {
      srcProcessor = getProcessor(configuration,
          configuration.getSourceLocale());
    }

    if (configuration.isTargetEnable()) {
      tgtProcessor = getProcessor(configuration,
          configuration.getTargetLocale());
    }

    Iterator<java.util.List<Term>> iterator = searchResult.iterator();

    Iterator<String> iterator2 = query.iterator();
    while (iterator2.hasNext()) {
      // highlightInternal tolerates a null term list from the search result.
      String queryText = iterator2.next();

      // Plain text has no separate target, so the same string is searched twice: term sources with
      // the source processor and term targets with the target processor.
      GlossaryRecognitionResult internal = this.highlightInternal(
          srcProcessor,
          tgtProcessor, queryText, queryText, iterator.next());

      Map<Range, java.util.List<GlossaryRecognitionInfo>> sourceMapResult = internal.getSourceResult()
          .get(0);
      sourceResult.add(sourceMapResult);

      Map<Range, java.util.List<GlossaryRecognitionInfo>> targetMapResult = internal.getTargetResult()
          .get(0);
      targetResult.add(targetMapResult);
    }

    result.setSourceResult(sourceResult);
    result.setTargetResult(targetResult);

    return result;
  }

  @Override
  protected IRecognition getTermRecognition() {
    return _termRecognition;
  }

}
