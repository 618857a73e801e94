/*
 * Defines the built-in set of number formats used by the number separator check, each pairing a
 * thousand separator and a decimal separator with the locales that use them.
 * getDefaultNumberCheckSeparatorsConfig builds a fresh config from five hard-coded separator
 * pairs. Each pair takes its locale list from a classpath properties resource read through
 * getDefaultLocales and getFromProperties. The exclusion list of the default config is always
 * empty. Getters and setters hand out and store the lists themselves without copying, so callers
 * share and can change the config's state.
 */
package org.brarimex.tm3.transcheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.transcheck.components.DigitSeparatorType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberCheckSeparatorsConfig {

    private static final Logger LOG = LoggerFactory.getLogger(NumberCheckSeparatorsConfig.class);

    /**
     * Filled only through setNumberFormats; a config built with new starts with an empty list.
     */
    private List<NumberFormat> numberformats = new ArrayList<>();

    /**
     * Not read anywhere in this class; the default config sets it to a new empty list.
     */
    private List<String> excludeNumberFormatFromSeparatorCheck = new ArrayList<>();

    public List<NumberFormat> getNumberFormats() {
        return numberformats;
    }

    public List<String> getExcludeNumberFormatFromSeparatorCheck() {
        return excludeNumberFormatFromSeparatorCheck;
    }

    public void setNumberFormats(List<NumberFormat> numberFormats) {
        this.numberformats = numberFormats;
    }

    public void setExcludeNumberFormatFromSeparatorCheck(List<String> excludeNumberFormatFromSeparatorCheck) {
        this.excludeNumberFormatFromSeparatorCheck = excludeNumberFormatFromSeparatorCheck;
    }

    /**
     * Reads nothing from this instance, so any instance can be used to get a default. Each call
     * re-reads all five properties resources and returns a new config that shares no lists with
     * earlier results.
     */
    public NumberCheckSeparatorsConfig getDefaultNumberCheckSeparatorsConfig() {
        NumberCheckSeparatorsConfig defaultConfig = new NumberCheckSeparatorsConfig();

        List<NumberFormat> defaultNumberFormats = getDefaultNumberFormats();
        defaultConfig.setNumberFormats(defaultNumberFormats);

        List<String> defaultExcludeNumberFormatFromSeparatorCheck = new ArrayList<>();
        defaultConfig.setExcludeNumberFormatFromSeparatorCheck(defaultExcludeNumberFormatFromSeparatorCheck);

        return defaultConfig;
    }

    /**
     * Builds five formats in a fixed order: comma/period, period/comma, non-breaking space/comma,
     * apostrophe/period, and Arabic comma/Arabic decimal. Format N loads its locales from the
     * resource whose name ends in N.
     */
    private List<NumberFormat> getDefaultNumberFormats() {

        List<NumberFormat> defaultNumberFormats = new ArrayList<>();

        NumberFormat numberFormat1 = new NumberFormat();
        numberFormat1.setThousandSeparator(DigitSeparatorType.COMMA.getStringRepresentation());
        numberFormat1.setDecimalSeparator(DigitSeparatorType.PERIOD.getStringRepresentation());
        numberFormat1.setEnableThousandSeparatorForFourDigitNumbers(true);

        List<ConfigurationLocale> locales1 = getDefaultLocales("numberCheckConfigDefaultLocales1.properties");
        numberFormat1.setNumberCheckLocales(locales1);
        defaultNumberFormats.add(numberFormat1);

        NumberFormat numberFormat2 = new NumberFormat();
        numberFormat2.setThousandSeparator(DigitSeparatorType.PERIOD.getStringRepresentation());
        numberFormat2.setDecimalSeparator(DigitSeparatorType.COMMA.getStringRepresentation());
        numberFormat2.setEnableThousandSeparatorForFourDigitNumbers(true);

        List<ConfigurationLocale> locales2 = getDefaultLocales("numberCheckConfigDefaultLocales2.properties");
        numberFormat2.setNumberCheckLocales(locales2);
        defaultNumberFormats.add(numberFormat2);

        NumberFormat numberFormat3 = new NumberFormat();
        numberFormat3.setThousandSeparator(DigitSeparatorType.NBSP.getStringRepresentation());
        numberFormat3.setDecimalSeparator(DigitSeparatorType.COMMA.getStringRepresentation());
        numberFormat3.setEnableThousandSeparatorForFourDigitNumbers(true);

        List<ConfigurationLocale> locales3 = getDefaultLocales("numberCheckConfigDefaultLocales3.properties");
        numberFormat3.setNumberCheckLocales(locales3);
        defaultNumberFormats.add(numberFormat3);

        NumberFormat numberFormat4 = new NumberFormat();
        numberFormat4.setThousandSeparator(DigitSeparatorType.APOSTROPHE.getStringRepresentation());
        numberFormat4.setDecimalSeparator(DigitSeparatorType.PERIOD.getStringRepresentation());
        numberFormat4.setEnableThousandSeparatorForFourDigitNumbers(true);

        List<ConfigurationLocale> locales4 = getDefaultLocales("numberCheckConfigDefaultLocales4.properties");
        numberFormat4.setNumberCheckLocales(locales4);
        defaultNumberFormats.add(numberFormat4);

        NumberFormat numberFormat5 = new NumberFormat();
        numberFormat5.setThousandSeparator(DigitSeparatorType.ARABICCOMMA.getStringRepresentation());
        numberFormat5.setDecimalSeparator(DigitSeparatorType.ARABICDECIMAL.getStringRepresentation());
        // Only the Arabic pair turns off the thousand separator for four-digit numbers; the other
        // four set it to true, which is also the NumberFormat default.
        numberFormat5.setEnableThousandSeparatorForFourDigitNumbers(false);

        List<ConfigurationLocale> locales5 = getDefaultLocales("numberCheckConfigDefaultLocales5.properties");
        numberFormat5.setNumberCheckLocales(locales5);
        defaultNumberFormats.add(numberFormat5);

        return defaultNumberFormats;

    }

    /**
     * Only the keys of the properties resource are used, as locale codes; the values are ignored.
     * Properties is a Hashtable, so the returned order follows hash iteration rather than line
     * order in the file, and a key repeated in the file yields one entry.
     */
    private List<ConfigurationLocale> getDefaultLocales(String propertiesFileName) {

        List<ConfigurationLocale> locales = new ArrayList<>();
        Properties p = getFromProperties(propertiesFileName);

        for (Map.Entry<Object, Object> entry : p.entrySet()) {

            String localeCode = (String) entry.getKey();

            Locale locale;
            // A code that fails checkLocale is logged as an error and then passed to enableLocale
            // before makeLocale, so an unknown code does not stop the default config from being
            // built.
            if (Locale.checkLocale(localeCode)) {
                locale = Locale.makeLocale(localeCode);
            } else {
                LOG.error("Locale {} is not enabled!", localeCode);
                Locale.enableLocale(localeCode);
                locale = Locale.makeLocale(localeCode);
            }

            // Stores the code returned by the built Locale rather than the raw key, so the stored
            // value is whatever form makeLocale produces.
            locales.add(new ConfigurationLocale(locale.getCode()));
        }

        return locales;

    }

    /**
     * Loads the resource through this class's class loader and closes the stream before returning.
     * Both catch blocks rethrow IO failures unchecked, so callers of the default config get a
     * RuntimeException rather than a partial locale list.
     */
    private Properties getFromProperties(String propertiesFileName) {
        Properties result = new Properties();
        try {
            try (InputStream propertiesStream = getClass().getClassLoader().getResourceAsStream(propertiesFileName)) {
                result.load(propertiesStream);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
