/*
 * Turns a term recognition configuration into a highlight match post-processor wrapped in a
 * RecognitionProcessor. getTermRecognitionProcessor builds a MatchPostProcessorConfiguration whose
 * type and tag set come from the recognition type and flags, then passes it to
 * MatchPostProcessor.newInstance. The locale is copied only after the type and tags are set; tag
 * selection reads the locale from the source configuration, not from the target.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.impl;

import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.highlight.MatchPostProcessor;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorConfiguration;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorType;
import org.brarimex.foundation3.solr.model.highlight.TagType;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessorConfiguration;

public class RecognitionProcessorFactory {

  public static RecognitionProcessor getTermRecognitionProcessor(RecognitionProcessorConfiguration configuration) {

    MatchPostProcessorConfiguration processorConfiguration = createSolrHighlightConfiguration(configuration);

    return new RecognitionProcessor(MatchPostProcessor.newInstance(processorConfiguration));
  }

  /**
   * setType runs first because it throws on a null configuration or null type; calling getLocale
   * before it would instead fail with a NullPointerException on a null configuration.
   */
  private static MatchPostProcessorConfiguration createSolrHighlightConfiguration(
      RecognitionProcessorConfiguration configuration) {
    MatchPostProcessorConfiguration conf = new MatchPostProcessorConfiguration();
    setType(configuration, conf);
    conf.setLocale(configuration.getLocale());
    return conf;
  }

  /**
   * EXACT and PHRASE are always enabled, and each other tag depends on a flag. CASE is enabled
   * when either acronym recognition or case-difference marking is on.
   */
  private static void setTags(RecognitionProcessorConfiguration configuration,
      MatchPostProcessorConfiguration conf) {
    conf.enable(TagType.EXACT);
    conf.enable(TagType.PHRASE);
    if (configuration.isAcronymRecognition()) {
      conf.enable(TagType.QUERYUP);
      conf.enable(TagType.CASE);
    }
    if (configuration.isSubstringEnable()) {
      conf.enable(TagType.SUBSTRING);
    }

    if (configuration.isMarkCaseDiffFuzzy()) {
      conf.enable(TagType.CASE);
    }

    // With fuzzy on, a locale that supports stemming gets STEM and FOLDSTEM; otherwise it gets
    // FUZZY and FOLDFUZZY, so the two pairs are never enabled together.
    if (configuration.isFuzzy()) {
      if (LuceneAnalyzerBuilder.isStemmingSupported(configuration.getLocale())) {
        conf.enable(TagType.STEM);
        conf.enable(TagType.FOLDSTEM);
      } else {
        conf.enable(TagType.FOLDFUZZY);
        conf.enable(TagType.FUZZY);
      }
    }
  }

  private static void setType(RecognitionProcessorConfiguration configuration,
      MatchPostProcessorConfiguration conf) {
    if (configuration == null || configuration.getType() == null) {
      throw new InvalidArgumentException(Messages.getString("TermRecognitionProcessorFactory.0")); //$NON-NLS-1$
    }
    // Only CONCORDANCE and SUBDOCUMENT are accepted, each mapped to the post-processor type of the
    // same name; any other type fails with the same message as a missing one.
    switch (configuration.getType()) {
      case CONCORDANCE:
        conf.setType(MatchPostProcessorType.CONCORDANCE);
        setTags(configuration, conf);
        break;
      case SUBDOCUMENT:
        conf.setType(MatchPostProcessorType.SUBDOCUMENT);
        setTags(configuration, conf);
        break;
      default:
        throw new InvalidArgumentException(Messages.getString("TermRecognitionProcessorFactory.0")); //$NON-NLS-1$
    }
  }
}
