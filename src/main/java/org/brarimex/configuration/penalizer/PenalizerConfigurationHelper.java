/*
 * Maps a PenalizerConfiguration to and from flat configuration keys. createPenalizerConfiguration
 * reads the scalar penalties and flags, the CRC check type and the single-word list. It hands the
 * auto-corrector and the penalizable, golden and context attribute settings to other helpers. It
 * also copies the original-filename regexp and replacement keys into a separate BaseConfiguration.
 * persistPenalizerConfiguration writes the same values back, most as strings and a few as raw
 * objects, then calls the attribute helpers and copies the filename helper keys unchanged. Both
 * methods are static. The constructors only pass a configuration or path to SystemConfigurable.
 */
package org.brarimex.configuration.penalizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.tm3.api.AutoCorrectorConfigurationHelper;
import org.brarimex.tm3.api.PenalizerGoldenAttributeConfiguration;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

/**
 * Maps PenalizerConfiguration to and from flat "penalizer.*" keys, plus
 * "analyzer.tu.tag.correction".
 */
public class PenalizerConfigurationHelper extends SystemConfigurable {           

    /**
     * Every read falls back to the value already held by the fresh PenalizerConfiguration, so a
     * missing key keeps that default.
     */
    public static PenalizerConfiguration createPenalizerConfiguration(
                                                                      final Configuration config) {
        PenalizerConfiguration result = new PenalizerConfiguration();

        // A null configuration yields all defaults.
        if (config == null) {
            return result;
        }      

        // Case, the min and max bounds, and the TM, TU and single-word penalties are ints. The
        // nonliteral, whitespace and tag penalties themselves are doubles.
        result.setCaseValue(ConfigurationHelper.getIntValue(
                config, "penalizer.tu.case", result.getCaseValue()));
        result.setNonLiteralValue(ConfigurationHelper.getDoubleValue(
                config, "penalizer.tu.nonliteral",
                result.getNonLiteralValue()));

        result.setNonLiteralMinValue(ConfigurationHelper.getIntValue(
                config, "penalizer.tu.nonliteral.min",
                result.getNonLiteralMinValue()));

        result.setNonLiteralMaxValue(ConfigurationHelper.getIntValue(
                config, "penalizer.tu.nonliteral.max",
                result.getNonLiteralMaxValue()));

        result.setWhitespaceValue(ConfigurationHelper.getDoubleValue(
                config, "penalizer.tu.whitespace", result.getWhitespaceValue()));

        result.setWhitespaceMinValue(ConfigurationHelper.getIntValue(
                config, "penalizer.tu.whitespace.min",
                result.getWhitespaceMinValue()));

        result.setWhitespaceMaxValue(ConfigurationHelper.getIntValue(
                config, "penalizer.tu.whitespace.max",
                result.getWhitespaceMaxValue()));

        result.setTagValue(ConfigurationHelper.getDoubleValue(
                config, "penalizer.tu.tag", result.getTagValue()));
        result.setTagMinValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tu.tag.min",
                             result.getTagMinValue()));
        result.setTagMaxValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tu.tag.max",
                             result.getTagMaxValue()));
        result.setLocalTmValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tm.local",
                             result.getLocalTmValue()));

        result.setRemoteTmValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tm.remote",
                             result.getRemoteTmValue()));

        result.setSecondaryTmValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tm.secondarytm",
                             result.getSecondaryTmValue()));

        result.setPrivateTuValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tu.private",
                             result.getPrivateTuValue()));

        result.setPublicTuValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tu.public",
                             result.getPublicTuValue()));

        result.setAlignValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tm.align",
                             result.getAlignValue()));

        result.setMtValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tm.mt",
                             result.getMtValue()));

        result.setMultipleTransValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tu.multiple.translations",
                             result.getMultipleTransValue()));

        result.setSingleWordValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tu.singleword",
                             result.getSingleWordValue()));

        result.setEnablePrivateContextTUs(ConfigurationHelper.getBooleanValue(config, 
        		"penalizer.enablePrivateContextTUs", result.isEnablePrivateContextTUs()));

        result.setEnableMultiTransInContextTUs(ConfigurationHelper.getBooleanValue(config, 
                "penalizer.enableMultiTransInContextTUs", result.isEnableMultiTransInContextTUs()));
       
        result.setAttributesValue(ConfigurationHelper
                .getIntValue(config, "penalizer.tm.attributes.penalty",
                             result.getAttributesValue()));

        // The fallback is null rather than a text default, so the check below can keep the
        // object's own check type.
        String temp = ConfigurationHelper.getStringValue(config,
                                                         "penalizer.crccheck",
                                                         null);
        // A blank or missing value keeps the default check type.
        if (StringUtils.isNotBlank(temp)) {
            result.setCRCCheckType(PenalizerConfiguration.CRCCheckType.getType(temp));           
        }
        
        // This flag is read before the test below, so a key can switch the auto-corrector on or
        // off regardless of the default.
        result.setEnableAutoCorrection(ConfigurationHelper.getBooleanValue(
                config, "penalizer.autocorrection", result.isEnableAutoCorrection()));
        
        // Auto-corrector settings are read only when the feature is on. Otherwise the default
        // sub-configuration stays.
        if (result.isEnableAutoCorrection()) {
            // A new helper instance reads the auto-corrector keys from the same configuration.
            result.setAutoCorrectorConfig(new AutoCorrectorConfigurationHelper()
                    .createSystemAutoCorrectorConfiguration(config));
        }

        // getStringArray gives an empty array for a missing key, which sends control to the
        // single-string read. With list splitting on, a value "alpha,beta" gives two entries.
        String[] values = config
                .getStringArray("penalizer.tu.singleword.words");
        // An empty array, or one whose first entry is empty, counts as absent, and the key is read
        // again as a single string. If that is blank too, the default list stays.
        if (values != null && values.length > 0 && values[0].length() > 0) {
            // Arrays.asList wraps the array in a fixed-size list, so the word list set here cannot
            // be added to or shrunk.
            List<String> words = Arrays.asList(values);
            result.setSingleWordList(words);
        } else {
            // The second read uses an empty-string fallback, so a missing key reaches the blank
            // test and leaves the default list.
            String value = ConfigurationHelper.getStringValue(config,
                                                              "penalizer.tu.singleword.words",
                                                              "");
            if (StringUtils.isNotBlank(value)) {
                // A single word is stored as an immutable one-element list.
                result.setSingleWordList(Collections.singletonList(value));
            }
        }

               
        // Null when no penalizable spec is configured.
        result.setPenalizableAttributesConfiguration(PenalizerAttributeConfigurationHelper.createPenalizableAttributeConfiguration(config));
        // Both the golden and the context configurations are built on every call, even though only
        // one is kept below.
        PenalizerGoldenAttributeConfiguration penalizerGoldenAttributeConfiguration = PenalizerAttributeConfigurationHelper.createGoldenAttributeConfiguration(config);
        PenalizerGoldenAttributeConfiguration penalizerContextAttributeConfiguration = PenalizerAttributeConfigurationHelper.createContextAttributeConfiguration(config);         
        
        // Context specs take precedence. The golden result, possibly null, is used only when no
        // context spec exists. This matches persistGoldenAttributeConfiguration, which saves under
        // the context keys.
        if (penalizerContextAttributeConfiguration != null && !CollectionUtils.isEmpty(penalizerContextAttributeConfiguration.getSpecs())){
            result.setGoldenAttributesConfiguration(penalizerContextAttributeConfiguration);
        } else {
            result.setGoldenAttributesConfiguration(penalizerGoldenAttributeConfiguration);
        }
        
        // Holds the file-name helper keys under their full names, so persistPenalizerConfiguration
        // can copy them back without renaming.
        Configuration fileHelperConfig = new BaseConfiguration();
        
        // getKeys with a prefix yields the bare key and every key that continues it after a dot,
        // so numbered regexp keys are all copied.
        Iterator<String> keys = config.getKeys("penalizer.originalfilenamehelper.regexp");
        String value;
        // value is shared by both loops and holds the raw text of the current key.
        while (keys.hasNext()) {
            String key = keys.next();
            value = config.getString(key);
            // The key is checked first, so the log names a bad key. The value is logged only when
            // the key is valid. Invalid pairs are left out.
            if (ConfigurationHelper.isValidValue(key)
                && ConfigurationHelper.isValidValue(value)) {
                // The stored value is the helper's cleaned form, not the raw text.
                fileHelperConfig.setProperty(key,
                                             ConfigurationHelper
                                                     .getCleanValue(value));
            } else if (!ConfigurationHelper.isValidValue(key)) {
                ConfigurationHelper.logWrongProperty(key);
            } else {
                ConfigurationHelper.logWrongProperty(value);
            }
        }

        // Replacement keys go through the same validation, logging and cleaning as the regexp
        // keys.
        keys = config.getKeys("penalizer.originalfilenamehelper.replacement");
        while (keys.hasNext()) {
            String key = keys.next();
            value = config.getString(key);
            if (ConfigurationHelper.isValidValue(key)
                && ConfigurationHelper.isValidValue(value)) {
                fileHelperConfig.setProperty(key,
                                             ConfigurationHelper
                                                     .getCleanValue(value));
            } else if (!ConfigurationHelper.isValidValue(key)) {
                ConfigurationHelper.logWrongProperty(key);
            } else {
                ConfigurationHelper.logWrongProperty(value);
            }
        }

        // The copy is stored even when empty, so after a non-null configuration is read the
        // filename helper configuration is never null.
        result.setOriginalFilenameHelperConfig(fileHelperConfig);

        // Tag correction is under the analyzer prefix, not penalizer, but it belongs to this
        // configuration.
        result.setEnableTagCorrection(ConfigurationHelper.getBooleanValue(config, "analyzer.tu.tag.correction",
                result.isEnableTagCorrection()));

        result.setEnableSecondaryTmInContextTUs(ConfigurationHelper.getBooleanValue(config, 
        		"penalizer.enableSecondaryTmInContextTUs", result.isEnableSecondaryTmInContextTUs()));

        return result;
    }

    /**
     * conf and its CRC check type must be non-null.
     */
    public static void persistPenalizerConfiguration(
                                                      final Configuration config,
                                                      final PenalizerConfiguration conf,
                                                      LeverageAttributes leverageAttributes) {
        // Numbers are written as strings through String.valueOf, and the typed reads in
        // createPenalizerConfiguration parse them back. A double tag penalty of 1 is written as
        // "1.0", and an int align penalty of 5 as "5".
        config.setProperty("penalizer.tm.align",
                           String.valueOf(conf.getAlignValue()));
        config.setProperty("penalizer.tu.case",
                           String.valueOf(conf.getCaseValue()));
        config.setProperty("penalizer.tm.local",
                           String.valueOf(conf.getLocalTmValue()));
        config.setProperty("penalizer.tm.mt",
                           String.valueOf(conf.getMtValue()));
        config.setProperty("penalizer.tu.multiple.translations",
                           String.valueOf(conf.getMultipleTransValue()));

        config.setProperty("penalizer.tu.nonliteral",
                           String.valueOf(conf.getNonLiteralValue()));
        config.setProperty("penalizer.tu.nonliteral.max",
                           String.valueOf(conf.getNonLiteralMaxValue()));
        config.setProperty("penalizer.tu.nonliteral.min",
                           String.valueOf(conf.getNonLiteralMinValue()));

        config.setProperty("penalizer.tu.private",
                           String.valueOf(conf.getPrivateTuValue()));

        config.setProperty("penalizer.tu.public",
                           String.valueOf(conf.getPublicTuValue()));

        config.setProperty("penalizer.tm.remote",
                           String.valueOf(conf.getRemoteTmValue()));

        config.setProperty("penalizer.tm.secondarytm",
                           String.valueOf(conf.getSecondaryTmValue()));

        config.setProperty("penalizer.tu.tag",
                           String.valueOf(conf.getTagValue()));
        config.setProperty("penalizer.tu.tag.max",
                           String.valueOf(conf.getTagMaxValue()));
        config.setProperty("penalizer.tu.tag.min",
                           String.valueOf(conf.getTagMinValue()));

        config.setProperty("penalizer.tu.whitespace",
                           String.valueOf(conf.getWhitespaceValue()));
        config.setProperty("penalizer.tu.whitespace.max",
                           String.valueOf(conf.getWhitespaceMaxValue()));
        config.setProperty("penalizer.tu.whitespace.min",
                           String.valueOf(conf.getWhitespaceMinValue()));

        // The context-TU flags are written as the strings "true" or "false".
        config.setProperty("penalizer.enablePrivateContextTUs", 
        		String.valueOf(conf.isEnablePrivateContextTUs()));

        config.setProperty("penalizer.enableMultiTransInContextTUs", 
                String.valueOf(conf.isEnableMultiTransInContextTUs()));

        // The single-word penalty is saved even when the word list below is not.
        config.setProperty("penalizer.tu.singleword",
                           String.valueOf(conf.getSingleWordValue()));
        
        // An empty list writes nothing, so words saved earlier remain.
        if (CollectionUtils.isNotEmpty(conf.getSingleWordList())) {
            // The list is stored as a list property, with one value per word.
            config.setProperty("penalizer.tu.singleword.words",
                               conf.getSingleWordList());
        }

        // This key lies under "penalizer.tm.attributes". The attribute persist below clears that
        // prefix and rewrites the key from the penalizable configuration's own penalty, so this
        // value survives only when that configuration is null.
        config.setProperty("penalizer.tm.attributes.penalty",
                           conf.getAttributesValue());

        // type() gives the text that CRCCheckType.getType receives on read.
        config.setProperty("penalizer.crccheck", conf.getCRCCheckType()
                .type());

        config.setProperty("penalizer.autocorrection", String.valueOf(conf.isEnableAutoCorrection()));
        // When disabled, auto-corrector keys from an earlier save are left as they are.
        if (conf.isEnableAutoCorrection()) {
            // The auto-corrector configuration is passed as held, and the helper writes its keys
            // into the same configuration.
            AutoCorrectorConfigurationHelper.persistConfiguration(config, conf.getAutoCorrectorConfig());
        }
        
        // Penalizable attributes are persisted before golden ones, and both receive the same
        // LeverageAttributes.
        PenalizerAttributeConfigurationHelper.persistPenalizableAttributeConfiguration(config,
                                                                                       conf.getPenalizableAttributesConfiguration(), leverageAttributes);
  
        PenalizerAttributeConfigurationHelper.persistGoldenAttributeConfiguration(config,
                                                                                  conf.getGoldenAttributesConfiguration(), leverageAttributes);
         
        Configuration fileHelperConfig = conf
                .getOriginalFilenameHelperConfig();

        // Keys are only added or overwritten. Keys in config that are absent from the helper
        // configuration are kept.
        if (fileHelperConfig != null) {
            Iterator<String> keys = fileHelperConfig.getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = fileHelperConfig.getString(key);
                // Each value is read with getString and written back as a single string.
                config.setProperty(key, value);
            }
        }      
        
        // These two flags are stored as Boolean objects, not as strings like the earlier flags.
        config.setProperty("analyzer.tu.tag.correction", conf.isEnableTagCorrection());
        config.setProperty("penalizer.enableSecondaryTmInContextTUs", 
        		conf.isEnableSecondaryTmInContextTUs());
    }

    /**
     * This constructor hands the configuration to SystemConfigurable, and the static methods above
     * use no instance state.
     */
    public PenalizerConfigurationHelper(Configuration systemConfig) {
        super(systemConfig);
    }

    /**
     * The path form is likewise passed straight to SystemConfigurable.
     */
    public PenalizerConfigurationHelper(String path) {
        super(path);
    }
}
