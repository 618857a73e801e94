/*
 * Base for blacklist recognition: it builds a recognition processor from a blacklist configuration
 * and runs term matching through the IRecognition that the subclass supplies. highlightInternal
 * delegates only when there are terms. checkResult then makes sure the result holds at least one
 * range map, so callers can read element 0 without a check. Subclasses call getProcessor once and
 * reuse that processor for each text.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionConfiguration;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionInfo;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionResult;
import org.brarimex.tm3.api.termrecognition.IBlacklistRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.IRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessorConfiguration;

abstract class AbstractBlacklistRecognition implements IBlacklistRecognition {

  /**
   * A null or empty result list is replaced by a list holding a single empty map, which stands for
   * "no terms recognized".
   */
  private void checkResult(BlacklistRecognitionResult result) {
    if (result.getResult() == null || result.getResult().isEmpty()) {
      Map<Range, java.util.List<BlacklistRecognitionInfo>> rangeMap = new TreeMap<Range, java.util.List<BlacklistRecognitionInfo>>();
      List<Map<Range, java.util.List<BlacklistRecognitionInfo>>> result2 = new ArrayList<Map<Range, java.util.List<BlacklistRecognitionInfo>>>();
      result2.add(rangeMap);
      result.setResult(result2);
    }
  }

  /**
   * Copies the type, case-difference, substring, acronym and fuzzy settings into a processor
   * configuration and gets a processor from the factory. A missing locale raises
   * InvalidArgumentException before the factory is called.
   */
  protected RecognitionProcessor getProcessor(
      BlacklistRecognitionConfiguration configuration) {
    RecognitionProcessorConfiguration processorConfiguration = new RecognitionProcessorConfiguration(
        configuration.getType(),
        configuration.isMarkCaseDiffFuzzy(),
        configuration.isSubstringEnable(),
        configuration.isAcronymRecognition());

    Locale locale = configuration.getLocale();
    if (locale == null) {
      throw new InvalidArgumentException(Messages.getString("AbstractBlacklistTermRecognition.0")); //$NON-NLS-1$
    }
    processorConfiguration.setLocale(locale);

    processorConfiguration.setFuzzy(configuration.isFuzzy());

    return RecognitionProcessorFactory.getTermRecognitionProcessor(processorConfiguration);
  }

  protected abstract IRecognition getTermRecognition();

  protected BlacklistRecognitionResult highlightInternal(
      RecognitionProcessor processor, String queryText,
      java.util.List<BlacklistTerm> terms) throws InvalidArgumentException {

    BlacklistRecognitionResult result = new BlacklistRecognitionResult();

    // A null or empty term list skips matching and leaves a fresh empty result for checkResult to
    // fill.
    if (terms != null && terms.size() > 0) {
      result = getTermRecognition().recognizeBlacklistTerms(processor,
          queryText, terms);
    }
    checkResult(result);
    return result;
  }
}
