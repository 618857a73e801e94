/*
 * Builds Segmenter instances from a merged configuration, choosing among a paragraph segmenter, a
 * br segmenter, or a SegmenterImpl driven by a sentence-break strategy, and attaches a segment
 * simplifier to each. Each getSegmenter call merges the user configuration with the system
 * configuration and checks two boolean switches in order. If neither is set, it resolves a
 * strategy name to a strategy plus a break iterator. The strategy is then wired with
 * abbreviations, followers and breaking followers from the abbreviation factory. The simplifier is
 * picked by a single configuration key, with font-format as the fallback.
 */
package org.brarimex.tm3.segmenter;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.abbreviations.AbbreviationFactory;
import org.brarimex.foundation3.abbreviations.Abbreviations;
import org.brarimex.foundation3.abbreviations.Followers;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.tm3.breakiterator.MyBreakIterator;
import org.brarimex.tm3.breakiterator.MyBreakIteratorFactory;
import org.brarimex.tm3.segmenter.segmenter.BrSegmenter;
import org.brarimex.tm3.segmenter.segmenter.ParagraphSegmenter;
import org.brarimex.tm3.segmenter.segmenter.SegmentSimplifierFontFormat;
import org.brarimex.tm3.segmenter.segmenter.SegmentSimplifierNone;
import org.brarimex.tm3.segmenter.segmenter.SegmentSimplifierOffice;
import org.brarimex.tm3.segmenter.segmenter.SegmentSimplifierTrados;
import org.brarimex.tm3.segmenter.segmenter.SegmentSimplifierWhitespace;
import org.brarimex.tm3.segmenter.segmenter.SegmenterImpl;
import org.brarimex.tm3.segmenter.splitmerge.SegmentSimplifierSplitMerge;
import org.brarimex.tm3.segmenter.strategy.SegmenterStrategyJava;
import org.brarimex.tm3.segmenter.strategy.SegmenterStrategySrx;
import org.brarimex.tm3.segmenter.strategy.SegmenterStrategyTrados;
import org.brarimex.tm3.segmenter.strategy.SegmenterStrategyTradosJP;

/**
 * Segmenter factory.
 */
public class SegmenterFactory extends SystemConfigurable {

    /**
     * The abbreviation factory
     */
    private AbbreviationFactory abbreviationFactory;

    /**
     * The break iterator factory
     */
    private MyBreakIteratorFactory myBreakIteratorFactory;

    /**
     * Create the segmenter factory.
     */
    public SegmenterFactory() {
        // Here the two helper factories are built without a configuration argument, while the
        // other constructor passes them the same system configuration.
        super("properties/segmenter/segmenter.properties");
        this.myBreakIteratorFactory = new MyBreakIteratorFactory();
        this.abbreviationFactory = new AbbreviationFactory();
    }

    /**
     * Create the segmenter factory by given system Configuration.
     * 
     * @param systemConfig the system Configuration
     */
    public SegmenterFactory(Configuration systemConfig) {
        super(systemConfig);
        this.myBreakIteratorFactory = new MyBreakIteratorFactory(systemConfig);
        this.abbreviationFactory = new AbbreviationFactory(systemConfig);
    }

    /**
     * Create a segmenter for the given strategy and locale.
     * 
     * @param strategyName the strategy name; the configured default is used if empty
     * @param locale the locale
     * @param configuration the user configuration
     * @return the segmenter
     */
    public Segmenter getSegmenter(String strategyName, Locale locale, Configuration configuration) {

        // mergeConfigs is inherited from SystemConfigurable; every lookup below reads the merged
        // result, while the break iterator and abbreviation factories receive the original user
        // configuration.
        Configuration mergedConfig = mergeConfigs(configuration);

        // check for paragraph segmenter
        if (ConfigurationHelper.getBooleanValue(mergedConfig, "segmenter.default.paragraphsegmenter", false)) {

            // The paragraph segmenter switch is checked first, so when both switches are true the
            // paragraph segmenter wins and no strategy name is consulted.
            ParagraphSegmenter segmenter = new ParagraphSegmenter();
            segmenter.setConfiguration(mergedConfig);
            segmenter.setSegmentSimplifier(getSegmentSimplifierInternal(mergedConfig));
            return segmenter;

        }
        // check for br segmenter
        if (ConfigurationHelper.getBooleanValue(mergedConfig, "segmenter.default.brsegmenter", false)) {

            BrSegmenter segmenter = new BrSegmenter();
            segmenter.setConfiguration(mergedConfig);
            segmenter.setSegmentSimplifier(getSegmentSimplifierInternal(mergedConfig));
            return segmenter;
        }

        // An explicit strategy name overrides the configured default; with neither, the name stays
        // empty and the unknown-strategy exception below is thrown.
        if (StringUtils.isEmpty(strategyName)) {
            strategyName = ConfigurationHelper.getStringValue(mergedConfig, "segmenter.default.strategy", "");
        }

        // Only this branch uses the locale, so the paragraph and br segmenters are built without
        // it.
        SegmenterImpl segmenter = new SegmenterImpl(locale);
        segmenter.setConfiguration(mergedConfig);

        SegmenterStrategy strategy = null;
        MyBreakIterator breakIterator = null;
        if ("trados".equals(strategyName)) {
            // Japanese locales get a dedicated Trados strategy, but the break iterator is
            // requested under the same trados name either way.
            if (locale.isJapanese()) {
                strategy = new SegmenterStrategyTradosJP(locale);
            } else {
                strategy = new SegmenterStrategyTrados(locale);
            }
            breakIterator = getMyBreakIteratorFactory().getSentenceBreakIterator("trados", locale, configuration);
        } else if ("icu".equals(strategyName)) {
            strategy = new SegmenterStrategyJava(locale);
            breakIterator = getMyBreakIteratorFactory().getSentenceBreakIterator("icu", locale, configuration);
        } else if ("srx".equals(strategyName)) {
            strategy = new SegmenterStrategySrx(locale);
            breakIterator = getMyBreakIteratorFactory().getSentenceBreakIterator("srx", locale, configuration);
        } else {
            // Names are matched case-sensitively, so for example "SRX" or "java" fail here with a
            // RuntimeException.
            throw new RuntimeException("unknown segmenter strategy " + strategyName);
        }

        // initialize the strategy.
        Abbreviations abbreviations = getAbbreviationFactory().getAbbreviations(locale, configuration);
        Followers followers = getAbbreviationFactory().getFollowers(locale, configuration);
        Followers breakingFollowers = getAbbreviationFactory().getBreakingFollowers(locale, configuration);

        // All five setters run before setSentenceBreakStreategy, so the segmenter is given a fully
        // configured strategy.
        strategy.setConfiguration(mergedConfig);
        strategy.setBreakIterator(breakIterator);
        strategy.setAbbreviations(abbreviations);
        strategy.setFollowers(followers);
        strategy.setBreakingFollowers(breakingFollowers);
        segmenter.setSentenceBreakStreategy(strategy);
        // Each call creates a new simplifier instance, so two segmenters never share one.
        segmenter.setSegmentSimplifier(getSegmentSimplifierInternal(mergedConfig));

        return segmenter;
    }

    /**
     * Get the segment simplifier configured for the given user configuration.
     * 
     * @param configuration the user configuration
     * @return the segment simplifier
     */
    public SegmentSimplifierStrategy getSegmentSimplifier(Configuration configuration) {
        // Gives callers the same simplifier choice getSegmenter would attach, without building a
        // segmenter.
        Configuration mergedConfig = mergeConfigs(configuration);
        return getSegmentSimplifierInternal(mergedConfig);
    }

    private SegmentSimplifierStrategy getSegmentSimplifierInternal(Configuration mergedConfig) {
        // Values are compared case-sensitively; an empty or unrecognised value, such as a missing
        // key or "Office", falls through to the font-format simplifier, the same one chosen for
        // "fontformat".
        String simplifier = ConfigurationHelper.getStringValue(mergedConfig, "segmenter.default.simplifier", "");
        if ("trados".equals(simplifier)) {
            return new SegmentSimplifierTrados(mergedConfig);
        } else if ("office".equals(simplifier)) {
            return new SegmentSimplifierOffice(mergedConfig);
        } else if ("fontformat".equals(simplifier)) {
            return new SegmentSimplifierFontFormat(mergedConfig);
        } else if ("whitespace".equals(simplifier)) {
            return new SegmentSimplifierWhitespace(mergedConfig);
        } else if ("splitmerge".equals(simplifier)) {
            return new SegmentSimplifierSplitMerge(mergedConfig);
        } else if ("none".equals(simplifier)) {
            return new SegmentSimplifierNone(mergedConfig);
        } else {
            return new SegmentSimplifierFontFormat(mergedConfig);
        }
    }

    /**
     * Get abbreviation factory.
     * 
     * @return the abbreviation factory
     */
    public AbbreviationFactory getAbbreviationFactory() {
        return abbreviationFactory;
    }

    /**
     * Get break iterator factory.
     * 
     * @return the break iterator factory
     */
    public MyBreakIteratorFactory getMyBreakIteratorFactory() {
        return myBreakIteratorFactory;
    }

}
