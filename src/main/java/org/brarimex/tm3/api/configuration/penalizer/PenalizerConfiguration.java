/*
 * Mutable bean of penalizer settings: integer and fractional penalty values, a CRC check mode,
 * flags for which context TUs are enabled, and references to nested settings such as
 * AutoCorrectorConfiguration and TokenAutoCorrectionConfiguration. Nothing here computes a
 * penalty. Each getter returns its field and each setter overwrites it without validation, so
 * callers see the initializer defaults until they set a value. The nested objects, the Apache
 * Commons Configuration and the single-word list start null. Golden and penalizable attributes are
 * stored twice, once as deprecated string sets and once as configuration objects, and the two
 * copies are kept independently.
 */
package org.brarimex.tm3.api.configuration.penalizer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.api.PenalizerGoldenAttributeConfiguration;
import org.brarimex.tm3.api.PenalizerPenalizableAttributeConfiguration;

public class PenalizerConfiguration
{
    /**
     * Maps each constant to a lowercase string, so a configuration value can be turned into a mode
     * with getType and written back with type().
     */
    public enum CRCCheckType
    {
        DISABLED("disabled"), FULL("full"), NONE("none"), PARTIAL("partial");

        /**
         * Compares the argument with each constant's string using exact, case-sensitive equals, in
         * the order FULL, PARTIAL, DISABLED, NONE. For example, "partial" returns PARTIAL, but
         * "Partial" matches none.
         */
        public static CRCCheckType getType(final String type)
        {
            if (FULL.type().equals(type))
            {
                return FULL;
            }

            if (PARTIAL.type().equals(type))
            {
                return PARTIAL;
            }

            if (DISABLED.type().equals(type))
            {
                return DISABLED;
            }

            if (NONE.type().equals(type))
            {
                return NONE;
            }
            // Any unmatched input ends here, including null (because equals on a non-null string
            // returns false for null) and the empty string. The RuntimeException message quotes
            // the bad value.
            throw new RuntimeException("Invalid CRCCheckType value `" + type + "'.");
        }

        private String _type;

        private CRCCheckType(final String type)
        {
            _type = type;
        }

        public String type()
        {
            return _type;
        }
    }

    /**
     * Default penalty values come from these initializers: for example align 3, case 1, MT 15 and
     * private TU 2, while most of the others are 0.
     */
    private int _alignValue = 3;

    private int _attributesValue = 0;

    private AutoCorrectorConfiguration _autoCorrectorConfig;

    private int _caseValue = 1;

    /**
     * FULL is the default mode whenever setCRCCheckType is never called.
     */
    private CRCCheckType _crcCheckType = CRCCheckType.FULL;

    /**
     * Boolean.TRUE is auto-unboxed into the primitive, so both of these flags start true.
     */
    private boolean _enableSecondaryTmInContextTUs = Boolean.TRUE;

    private boolean _enableTagCorrection = Boolean.TRUE;

    /**
     * Starts null, unlike the deprecated goldenAttributes set below, so callers of the getter must
     * handle null.
     */
    private PenalizerGoldenAttributeConfiguration _goldenAttributes = null;

    private int _localTmValue = 0;

    private int _mtValue = 15;

    private int _multipleTransValue = 1;

    private int _newlineValue = 0;

    /**
     * The non-literal, tag and whitespace settings each form a triple of min 1, max 10 and a
     * fractional value of 0.5. The setters do not enforce min <= max.
     */
    private int _nonLiteralMaxValue = 10;

    private int _nonLiteralMinValue = 1;

    private double _nonLiteralValue = 0.5;

    private Configuration _originalFilenameHelperConfig;

    private PenalizerPenalizableAttributeConfiguration _penalizableAttributes = null;

    private int _privateTuValue = 2;

    private int _publicTuValue = 0;

    private int _remoteTmValue = 0;

    private int _secondaryTmValue = 0;

    /**
     * Defaults to 20. The setter accepts any int, including zero or a negative number.
     */
    private int _shortSegmentCharacters = 20;

    private int _shortSegmentValue = 0;

    /**
     * Starts null, and getSingleWordList returns null until setSingleWordList is called.
     */
    private List<String> _singleWordList;

    private int _singleWordValue = 0;

    private int _tagMaxValue = 10;

    private int _tagMinValue = 1;

    private double _tagValue = .5;

    private TokenAutoCorrectionConfiguration _tokenAutoCorrectionConfiguration;

    private int _whitespaceMaxValue = 10;

    private int _whitespaceMinValue = 1;

    private double _whitespaceValue = .5;
    
    /**
     * These three flags start false, so auto-correction and the multi-trans and private context
     * TUs are off until enabled.
     */
    private boolean enableAutoCorrection = false;
    
    private boolean enableMultiTransInContextTUs = false;

    private boolean enablePrivateContextTUs = false;
    
    /**
     * Both deprecated sets start as empty HashSets. Setting them does not touch the
     * configuration-object fields, and those fields do not touch them.
     */
    private Set<String> goldenAttributes = new HashSet<>();

    private Set<String> penalizableAttributes = new HashSet<>();

    public int getAlignValue()
    {
        return _alignValue;
    }

    public int getAttributesValue()
    {
        return _attributesValue;
    }

    public AutoCorrectorConfiguration getAutoCorrectorConfig()
    {
        return _autoCorrectorConfig;
    }

    public CRCCheckType getCRCCheckType()
    {
        return _crcCheckType;
    }

    public int getCaseValue()
    {
        return _caseValue;
    }

    
    /**
     * Returns the stored set itself, so adding to the result changes this configuration.
     */
    @Deprecated
    public Set<String> getGoldenAttributes()
    {
        return goldenAttributes;
    }
    
    public PenalizerGoldenAttributeConfiguration getGoldenAttributesConfiguration()
    {
        return _goldenAttributes;
    }

    public int getLocalTmValue()
    {
        return _localTmValue;
    }

    public int getMtValue()
    {
        return _mtValue;
    }

    public int getMultipleTransValue()
    {
        return _multipleTransValue;
    }

    public int getNewlineValue()
    {
        return _newlineValue;
    }

    public int getNonLiteralMaxValue()
    {
        return _nonLiteralMaxValue;
    }

    public int getNonLiteralMinValue()
    {
        return _nonLiteralMinValue;
    }
    
    public double getNonLiteralValue()
    {
        return _nonLiteralValue;
    }
    
    public Configuration getOriginalFilenameHelperConfig()
    {
        return _originalFilenameHelperConfig;
    }

    @Deprecated
    public Set<String> getPenalizableAttributes()
    {
        return penalizableAttributes;
    }
    
    /**
     * Returns null unless setPenalizableAttributesConfiguration was called. This is independent of
     * getPenalizableAttributes.
     */
    public PenalizerPenalizableAttributeConfiguration getPenalizableAttributesConfiguration()
    {
        return _penalizableAttributes;
    }
    

    public int getPrivateTuValue()
    {
        return _privateTuValue;
    }

    public int getPublicTuValue()
    {
        return _publicTuValue;
    }

    public int getRemoteTmValue()
    {
        return _remoteTmValue;
    }

    public int getSecondaryTmValue()
    {
        return _secondaryTmValue;
    }

    public int getShortSegmentCharacters()
    {
        return _shortSegmentCharacters;
    }

    public int getShortSegmentValue()
    {
        return _shortSegmentValue;
    }

    public List<String> getSingleWordList()
    {
        return _singleWordList;
    }

    public int getSingleWordValue()
    {
        return _singleWordValue;
    }

    public int getTagMaxValue()
    {
        return _tagMaxValue;
    }

    public int getTagMinValue()
    {
        return _tagMinValue;
    }

    public double getTagValue()
    {
        return _tagValue;
    }

    public TokenAutoCorrectionConfiguration getTokenAutoCorrectionConfiguration()
    {
        return _tokenAutoCorrectionConfiguration;
    }

    public int getWhitespaceMaxValue()
    {
        return _whitespaceMaxValue;
    }
    
    public int getWhitespaceMinValue()
    {
        return _whitespaceMinValue;
    }

    public double getWhitespaceValue()
    {
        return _whitespaceValue;
    }

    public boolean isEnableAutoCorrection()
    {
        return enableAutoCorrection;
    }

    public boolean isEnableMultiTransInContextTUs() 
    {
        return enableMultiTransInContextTUs;
    }

    public boolean isEnablePrivateContextTUs() 
    {
        return enablePrivateContextTUs;
    }

    public boolean isEnableSecondaryTmInContextTUs()
    {
        return _enableSecondaryTmInContextTUs;
    }
    
    public boolean isEnableTagCorrection()
    {
        return _enableTagCorrection;
    }
    
    public void setAlignValue(final int alignValue)
    {
        _alignValue = alignValue;
    }

    public void setAttributesValue(final int attributesValue)
    {
        _attributesValue = attributesValue;
    }
    
    public void setAutoCorrectorConfig(final AutoCorrectorConfiguration config)
    {
        _autoCorrectorConfig = config;
    }
    
    /**
     * Accepts null without a check, so after setCRCCheckType(null) the getter returns null instead
     * of the FULL default.
     */
    public void setCRCCheckType(final CRCCheckType type)
    {
        _crcCheckType = type;
    }

    public void setCaseValue(final int caseValue)
    {
        _caseValue = caseValue;
    }

    public void setEnableAutoCorrection(boolean enableAutoCorrection) 
    {
        this.enableAutoCorrection = enableAutoCorrection;
    }

    public void setEnableMultiTransInContextTUs(final boolean flag) 
    {
        this.enableMultiTransInContextTUs = flag;
    }

    public void setEnablePrivateContextTUs(final boolean flag) 
    {
        this.enablePrivateContextTUs = flag;
    }

    public void setEnableSecondaryTmInContextTUs(final boolean enableSecondaryTmInContextTUs)
    {
        _enableSecondaryTmInContextTUs = enableSecondaryTmInContextTUs;
    }
    
    public void setEnableTagCorrection(final boolean enableTagCorrection)
    {
        _enableTagCorrection = enableTagCorrection;
    }

    /**
     * Replaces the set reference without a copy. Passing null makes getGoldenAttributes return
     * null instead of an empty set.
     */
    @Deprecated
    public void setGoldenAttributes(Set<String> goldenAttributes)
    {
        this.goldenAttributes = goldenAttributes;
    }

    public void setGoldenAttributesConfiguration(final PenalizerGoldenAttributeConfiguration conf)
    {
        _goldenAttributes = conf;
    }

    public void setLocalTmValue(final int localTmValue)
    {
        _localTmValue = localTmValue;
    }

    public void setMtValue(final int mtValue)
    {
        _mtValue = mtValue;
    }

    public void setMultipleTransValue(final int multipleTransValue)
    {
        _multipleTransValue = multipleTransValue;
    }

    public void setNewlineValue(final int newlineValue)
    {
        _newlineValue = newlineValue;
    }

    public void setNonLiteralMaxValue(final int nonLiteralMaxValue)
    {
        _nonLiteralMaxValue = nonLiteralMaxValue;
    }
    
    public void setNonLiteralMinValue(final int nonLiteralMinValue)
    {
        _nonLiteralMinValue = nonLiteralMinValue;
    }
    
    public void setNonLiteralValue(final double nonLiteralValue)
    {
        _nonLiteralValue = nonLiteralValue;
    }

    
    public void setOriginalFilenameHelperConfig(final Configuration config)
    {
        _originalFilenameHelperConfig = config;
    }

    @Deprecated
    public void setPenalizableAttributes(Set<String> penalizableAttributes)
    {
        this.penalizableAttributes = penalizableAttributes;
    }

    
    public void setPenalizableAttributesConfiguration(final PenalizerPenalizableAttributeConfiguration conf)
    {
        _penalizableAttributes = conf;
    }

    public void setPrivateTuValue(final int privateTuValue)
    {
        _privateTuValue = privateTuValue;
    }

    public void setPublicTuValue(final int publicTuValue)
    {
        _publicTuValue = publicTuValue;
    }

    public void setRemoteTmValue(final int remoteTmValue)
    {
        _remoteTmValue = remoteTmValue;
    }

    public void setSecondaryTmValue(final int secondaryTmValue)
    {
        _secondaryTmValue = secondaryTmValue;
    }

    public void setShortSegmentCharacters(final int shortSegmentCharacters)
    {
        _shortSegmentCharacters = shortSegmentCharacters;
    }

    public void setShortSegmentValue(final int shortSegmentValue)
    {
        _shortSegmentValue = shortSegmentValue;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list are seen through
     * getSingleWordList.
     */
    public void setSingleWordList(final List<String> words)
    {
        _singleWordList = words;
    }

    public void setSingleWordValue(final int value)
    {
        _singleWordValue = value;
    }

    public void setTagMaxValue(final int tagMaxValue)
    {
        _tagMaxValue = tagMaxValue;
    }

    public void setTagMinValue(final int tagMinValue)
    {
        _tagMinValue = tagMinValue;
    }

    public void setTagValue(final double tagValue)
    {
        _tagValue = tagValue;
    }

    /**
     * Stores the reference as given. Passing null restores the initial null state.
     */
    public void setTokenAutoCorrectionConfiguration(final TokenAutoCorrectionConfiguration tokenAutoCorrectionConfiguration)
    {
        _tokenAutoCorrectionConfiguration = tokenAutoCorrectionConfiguration;
    }

    public void setWhitespaceMaxValue(final int whitespaceMaxValue)
    {
        _whitespaceMaxValue = whitespaceMaxValue;
    }
    
    public void setWhitespaceMinValue(final int whitespaceMinValue)
    {
        _whitespaceMinValue = whitespaceMinValue;
    }

    /**
     * Takes a double, while the matching min and max setters take ints, so fractional values are
     * possible only here.
     */
    public void setWhitespaceValue(final double whitespaceValue)
    {
        _whitespaceValue = whitespaceValue;
    }

}
