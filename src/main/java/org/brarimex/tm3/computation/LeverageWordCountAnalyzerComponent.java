/*
 * Counts words and segments in each paragraph's source and target text, and sorts each segment
 * into one leverage class: context, exact, repetition, fuzzy by score band, fuzzy repetition, or
 * no match. initialize must run before any document is processed. It builds one word counter for
 * the source locale and one for the target locale, and it creates the hidden-segments filter.
 * beginDocument re-initializes that filter, endDocument logs a warning when the filter reports
 * hidden segments, and endSession drops the counters and the filter. process takes a paragraph's
 * segments, removes the hidden ones and fills a fresh LeverageWordCountInfo with source and target
 * tallies. Progress messages reach the notification callback only when one was supplied.
 */
package org.brarimex.tm3.computation;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.computation.model.LeverageSegmentsInfo;
import org.brarimex.tm3.computation.model.LeverageWordCountInfo;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.util.XliffHelper;
import org.brarimex.tm3.wordcounter.WordCounterFactory;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class LeverageWordCountAnalyzerComponent implements AnalyzerComponent {

  public static final String COMPONENT_ID = "leverage_word_count";

  private static final Log LOGGER = LogFactory.getLog(LeverageWordCountAnalyzerComponent.class);

  /**
   * Empty until the first beginDocument; it is passed as the document name in every progress
   * notification.
   */
  private String _currentDocumentName = "";
  /**
   * Set in initialize and nulled in endSession, so process and the document callbacks need an
   * initialize first.
   */
  private HiddenSegmentsFilter _hiddenSegmentsFilter;
  private AnalyzerNotificationCallback _notificationCallback;
  private WordCounterStrategy _sourceWordCounter;
  private WordCounterStrategy _targetWordCounter;

  public void beginDocument(AnalysisDocument document) {
    speak("Document: " + document.getOriginalFileName());
    _currentDocumentName = document.getName();
    // Runs once per document; endDocument then reads this filter's hidden-segment count for the
    // same document.
    getHiddenSegmentsFilter().initializeFilter();
  }

  public void endDocument(AnalysisDocument document) {
    if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
      LOGGER.warn(
          String.format("Count of hidden segments %s in file %s", getHiddenSegmentsFilter().getCountOfHiddenSegments(),
              document.getName()));
    }
  }

  /**
   * All three fields go back to null, so a new session must call initialize again before process.
   */
  public void endSession() {
    _targetWordCounter = null;
    _sourceWordCounter = null;
    _hiddenSegmentsFilter = null;
  }

  public String getComponentId() {
    return COMPONENT_ID;
  }

  public HiddenSegmentsFilter getHiddenSegmentsFilter() {
    return _hiddenSegmentsFilter;
  }

  /**
   * The callback may be null; speak then returns without reporting anything.
   */
  public void initialize(AnalyzerConfiguration config, AnalyzerNotificationCallback callback)
      throws InitializeException {
    _notificationCallback = callback;

    // Source and target words are counted by separate strategies, each built for its own locale.
    initializeWordCounters(config.getSourceLocale(), config.getTargetLocale(), config.getConfiguration());
    _hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();
  }

  @Override
  public LeverageWordCountInfo process(XliffParagraphHolder paragraphHolder) throws TmException {
    LeverageWordCountInfo info = new LeverageWordCountInfo();
    // The strategy name is set before the empty check, so an empty paragraph still reports which
    // counter was used.
    info.setWordCountingStrategy(getSourceWordCounter().getType());
    XliffParagraph paragraph = paragraphHolder.getParagraph();
    // An empty paragraph returns an info whose counts are all zero.
    if (paragraph.isEmpty()) {
      return info;
    }

    List<XliffSegment> segments = XliffHelper.getSegmentsAsList(paragraph);
    // Hidden segments are dropped before counting, so they add to no class and to no total.
    segments = getHiddenSegmentsFilter().filterHiddenSegments(segments);

    if (segments.size() > 0) {
      count(segments, info);
    }

    return info;
  }

  private void count(List<XliffSegment> segments, LeverageWordCountInfo info) {
    LeverageSegmentsInfo sourceLeverageSegmentsInfo = info.getSourceInfo();
    LeverageSegmentsInfo targetLeverageSegmentsInfo = info.getTargetInfo();

    for (XliffSegment segment : segments) {
      // Each segment is counted twice, source content with the source counter and target content
      // with the target counter. Both sides are classified by the same segment's target state, so
      // a segment lands in the same class on both sides.
      updateInfo(getSourceWordCounter(), segment, XliffUtils.getContentAsList(segment.getSource()),
          sourceLeverageSegmentsInfo);
      updateInfo(getTargetWordCounter(), segment, XliffUtils.getContentAsList(segment.getTarget()),
          targetLeverageSegmentsInfo);
    }

    info.setSourceInfo(sourceLeverageSegmentsInfo);
    info.setTargetInfo(targetLeverageSegmentsInfo);
  }

  private AnalyzerNotificationCallback getNotificationCallback() {
    return _notificationCallback;
  }

  private WordCounterStrategy getSourceWordCounter() {
    return _sourceWordCounter;
  }

  private WordCounterStrategy getTargetWordCounter() {
    return _targetWordCounter;
  }

  private void initializeWordCounters(Locale srcLocale, Locale tgtLocale,
      org.apache.commons.configuration.Configuration configuration) {

    WordCounterFactory factory = new WordCounterFactory();
    _sourceWordCounter = factory.getWordCounter(null, srcLocale, configuration).getStrategy();
    _targetWordCounter = factory.getWordCounter(null, tgtLocale, configuration).getStrategy();
  }

  /**
   * IN_CONTEXT_MATCH and GOLDEN_MATCH both count as context matches; a null qualifier matches
   * neither.
   */
  private boolean isContextMatch(XliffTarget target) {
    return target.getStateQualifier() != null && (
        target.getStateQualifier().equals(XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH) || target.getStateQualifier()
            .equals(XliffTargetStateQualifierEnum.GOLDEN_MATCH));
  }

  private boolean isExactMatch(XliffTarget target) {
    return target.getStateQualifier() != null && target.getStateQualifier()
        .equals(XliffTargetStateQualifierEnum.EXACT_MATCH);
  }

  /**
   * Repetitions are excluded here as well, although updateLeverageSegmentsInfo already catches
   * them before this test is reached.
   */
  private boolean isFuzzyMatch(XliffSegment segment, XliffTarget target) {
    return !segment.isRepetition() && target.getStateQualifier() != null && target.getStateQualifier()
        .equals(XliffTargetStateQualifierEnum.FUZZY_MATCH);
  }

  private void speak(String message) {
    if (getNotificationCallback() == null) {
      return;
    }

    // The percentage is always 0 and the two other numbers are fixed at -1; only the message text
    // changes.
    int percentage = 0;
    getNotificationCallback().handleProgress(_currentDocumentName, -1, -1, percentage, message);
  }

  /**
   * The counter keeps state from its last count call, so getWordCount is read straight after
   * count. Null or empty content skips the counter and counts as 0 words.
   */
  private void updateInfo(WordCounterStrategy strategy, XliffSegment segment, List<TextHolder> contentAsList,
      LeverageSegmentsInfo leverageSegmentsInfo) {

    XliffTarget target = segment.getTarget();
    int wordCount = 0;
    if (CollectionUtils.isNotEmpty(contentAsList)) {
      strategy.count(contentAsList);
      wordCount = strategy.getWordCount();
    }

    // A segment without a target is always no-match on the side being counted.
    if (target != null) {
      updateLeverageSegmentsInfo(segment, target, leverageSegmentsInfo, wordCount);
    } else {
      leverageSegmentsInfo.incrementNoMatchCount(wordCount);
      leverageSegmentsInfo.incrementNoMatchSegmentCount(1);
    }

    // Totals grow for every segment whatever its class. A fuzzy score outside 50–99 adds to no
    // band, yet it still reaches these totals.
    leverageSegmentsInfo.incrementTotalWordCount(wordCount);
    leverageSegmentsInfo.incrementTotalSegmentCount(1);
  }

  /**
   * The first test that passes wins, in this order: context, exact, repetition, fuzzy, fuzzy
   * repetition, no match. For example, a repetition whose target is EXACT_MATCH counts as exact.
   */
  private void updateLeverageSegmentsInfo(XliffSegment segment, XliffTarget target,
      LeverageSegmentsInfo leverageSegmentsInfo, int wordCount) {

    if (isContextMatch(target)) {
      leverageSegmentsInfo.incrementContextCount(wordCount);
      leverageSegmentsInfo.incrementContextSegmentCount(1);
    } else if (isExactMatch(target)) {
      leverageSegmentsInfo.incrementExactCount(wordCount);
      leverageSegmentsInfo.incrementExactSegmentCount(1);
    } else if (segment.isRepetition()) {
      leverageSegmentsInfo.incrementRepetitionCount(wordCount);
      leverageSegmentsInfo.incrementRepetitionSegmentCount(1);
    } else if (isFuzzyMatch(segment, target)) {
      // The target's score picks the band. A score of 88 goes to "85%-94%".
      leverageSegmentsInfo.incrementFuzzyCount(wordCount, target.getScore().getValue());
      leverageSegmentsInfo.incrementFuzzySegmentCount(1, target.getScore().getValue());
    } else if (target.getRepScore() != null && target.getRepScore().getValue() > 0) {
      leverageSegmentsInfo.incrementFuzzyRepetitionCount(wordCount, target.getRepScore().getValue());
      leverageSegmentsInfo.incrementFuzzyRepetitionSegmentCount(1, target.getRepScore().getValue());
    } else {
      leverageSegmentsInfo.incrementNoMatchCount(wordCount);
      leverageSegmentsInfo.incrementNoMatchSegmentCount(1);
    }
  }
}
