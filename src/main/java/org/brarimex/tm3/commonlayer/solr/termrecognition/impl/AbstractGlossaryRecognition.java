/*
 * Base for glossary recognition, which matches term source text in segment source text and term
 * target text in segment target text. getProcessor builds a processor for one locale,
 * getCleanValue pulls the segment text, and highlightInternal hands the work to the subclass's
 * IRecognition only when there are terms. checkResult then makes sure both the source and target
 * result lists contain at least one map, so callers can read element 0 of each without a check.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionConfiguration;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionInfo;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionResult;
import org.brarimex.tm3.api.termrecognition.IGlossaryRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.IRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessorConfiguration;

abstract class AbstractGlossaryRecognition implements IGlossaryRecognition {
  /**
   * Each side is checked on its own: a result with source matches but a null target list gets only
   * its target list filled with one empty map.
   */
  private void checkResult(GlossaryRecognitionResult result) {
    if (result.getSourceResult() == null
        || result.getSourceResult().isEmpty()) {
      Map<Range, java.util.List<GlossaryRecognitionInfo>> rangeMap = new TreeMap<Range, java.util.List<GlossaryRecognitionInfo>>();
      List<Map<Range, java.util.List<GlossaryRecognitionInfo>>> result2 = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();
      result2.add(rangeMap);
      result.setSourceResult(result2);
    }

    if (result.getTargetResult() == null
        || result.getTargetResult().isEmpty()) {
      Map<Range, java.util.List<GlossaryRecognitionInfo>> rangeMap = new TreeMap<Range, java.util.List<GlossaryRecognitionInfo>>();
      List<Map<Range, java.util.List<GlossaryRecognitionInfo>>> result2 = new ArrayList<Map<Range, java.util.List<GlossaryRecognitionInfo>>>();

      result2.add(rangeMap);
      result.setTargetResult(result2);
    }
  }

  /**
   * Returns the whitespace-preserving text of the segment's source or target. A null text becomes
   * an empty string, so the matcher gets "" rather than null.
   */
  protected String getCleanValue(XliffSegment segment, boolean source) {
    String value = null;
    if (source) {
      value = segment.getSource().getTextWithWhite();
      if (value == null) {
        value = "";
      }
    }
    else {
      value = segment.getTarget().getTextWithWhite();
      if (value == null) {
        value = "";
      }
    }
    return value;
  }

  /**
   * Builds the same mapping as the blacklist variant, except that the locale is passed in. This
   * lets source and target processors be built from one configuration with different locales. A
   * null locale raises InvalidArgumentException.
   */
  protected RecognitionProcessor getProcessor(
      GlossaryRecognitionConfiguration configuration, Locale locale) {
    RecognitionProcessorConfiguration processorConfiguration = new RecognitionProcessorConfiguration(
        configuration.getType(),
        configuration.isMarkCaseDiffFuzzy(),
        configuration.isSubstringEnable(),
        configuration.isAcronymRecognition());

    if (locale == null) {
      throw new InvalidArgumentException(Messages.getString("AbstractBlacklistHighlighter.0")); //$NON-NLS-1$
    }
    processorConfiguration.setLocale(locale);
    processorConfiguration.setFuzzy(configuration.isFuzzy());

    return RecognitionProcessorFactory.getTermRecognitionProcessor(processorConfiguration);
  }

  protected abstract IRecognition getTermRecognition();

  protected GlossaryRecognitionResult highlightInternal(
      RecognitionProcessor srcProcessor, RecognitionProcessor tgtProcessor,
      String sourceText, String targetText,
      java.util.List<Term> terms) throws InvalidArgumentException {
    GlossaryRecognitionResult result = new GlossaryRecognitionResult();

    // Without terms, the fresh result has neither list set, and checkResult supplies an empty map
    // for both sides.
    if (terms != null && terms.size() > 0) {
      result = getTermRecognition().recognizeTerms(srcProcessor, tgtProcessor,
          sourceText, targetText, terms);
    }
    checkResult(result);
    return result;
  }
}
