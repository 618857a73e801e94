package org.brarimex.tm3.breakiterator;

import com.ibm.icu.text.RuleBasedBreakIterator;

import java.text.BreakIterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.SystemConfigurable;

/**
 * Factory class to provide iterators based on sun jdk or trados algorithms.
 */
public class MyBreakIteratorFactory extends SystemConfigurable {

    public MyBreakIteratorFactory() {
        // System configuration is read from this resource, and each get call merges the caller's
        // configuration with it.
        super("properties/breakiterator/breakiterator.properties");
    }

    /**
     * @param systemConfig A system configuration value
     */
    public MyBreakIteratorFactory(Configuration systemConfig) {
        super(systemConfig);
    }

    /**
     * @param type       A string parameter of either 'icu', 'trados', 'jdk', 'srx' or null. In the case of null
     *                   the default value is derived from a properties value.
     * @param locale     The locale of the segments to be broken
     * @param userConfig Some break iterator types require additional configuration information.
     */
    public MyBreakIterator getSentenceBreakIterator(
        String type,
        Locale locale,
        Configuration userConfig) {

        //first merges system and user configurations
        Configuration config = mergeConfigs(userConfig);

        // A null or empty type falls back to the configured default. If that key is absent, the
        // empty string matches no type below and the call throws.
        if (StringUtils.isEmpty(type))
            type =
                ConfigurationHelper.getStringValue(config,
                                                   "breakiterator.strategy.sentence.default",
                                                   "");

        MyBreakIterator result = null;

        // Trados and SRX read their ESP list or rules file from the merged configuration, so it is
        // applied straight after construction, before any setText.
        if ("trados".equals(type)) {
            result = new TradosSentenceBreakIterator(locale);
            ((TradosSentenceBreakIterator) result).setConfiguration(config);
        }
        else if ("jdk".equals(type))
            result =
                new JdkBreakIterator(BreakIterator.getSentenceInstance(locale.getJdkLocale()));
        else if ("icu".equals(type))
            result =
                new IcuBreakIterator(RuleBasedBreakIterator.getSentenceInstance(locale.getJdkLocale()));
        else if ("srx".equals(type)) {
            result = new SrxSentenceBreakIterator(locale);
            ((SrxSentenceBreakIterator) result).setConfiguration(config);
        }
        else
            throw new RuntimeException("unknown sentence break iterator type `"
                                       + type
                                       + "'");

        // Never null here, because every unrecognised type has already thrown.
        return result;
    }

    /**
     * @param type       a string parameter of either 'jdk', 'icu', 'srx' or null. In the case of null
     *                   the default value is derived from a properties value.
     * @param locale     The loacle of the text to break
     * @param userConfig Some break iterator types require additional configuration information.
     */
    public MyBreakIterator getWordBreakIterator(String type,
                                                Locale locale,
                                                Configuration userConfig) {
        //first merges system and user configurations
        Configuration config = mergeConfigs(userConfig);

        // Same fallback as for sentences, but under the word default key.
        if (StringUtils.isEmpty(type))
            type =
                ConfigurationHelper.getStringValue(config,
                                                   "breakiterator.strategy.word.default",
                                                   "");

        MyBreakIterator result = null;

        // There is no trados option for words, so "trados" throws here.
        if ("jdk".equals(type))
            result = new JdkBreakIterator(BreakIterator.getWordInstance(locale.getJdkLocale()));
        else if ("icu".equals(type))
            result =
                new IcuBreakIterator(RuleBasedBreakIterator.getWordInstance(locale.getJdkLocale()));
        else if ("srx".equals(type)) {
            // Configuration is applied as soon as the iterator is built.
            result = new SrxWordBreakIterator(locale);
            ((SrxWordBreakIterator) result).setConfiguration(config);
        }
        else
            throw new RuntimeException("unknown sentence break iterator type `"
                                       + type
                                       + "'");

        return result;
    }
}
