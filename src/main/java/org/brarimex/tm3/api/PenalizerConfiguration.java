/*
 * Holds the penalty weights, bounds and switches used by a penalizer, as a mutable bean whose
 * defaults are set where each field is declared. PenalizerConfigurationHelper builds one from an
 * Apache Commons Configuration by reading each key with the current getter value as the fallback,
 * so these defaults stay in force whenever a key is absent. The same helper writes the values back
 * under the same keys. CRCCheckType maps between a configured text and an enum constant, and its
 * type() text is what gets written out. Attribute names are kept in two forms side by side: plain
 * string sets behind deprecated accessors, and separate structured configuration objects.
 */
package org.brarimex.tm3.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;

public class PenalizerConfiguration {

    /**
     * Each constant carries the lower-case text used in configuration files, and getType and
     * type() convert between text and constant, so a write and re-read through the helper yields
     * the same constant.
     */
    public enum CRCCheckType {
        DISABLED("disabled"),
        FULL("full"),
        NONE("none"),
        PARTIAL("partial");

        /**
         * Compares the text exactly and case-sensitively with each constant's type(), so "Full" or
         * " full" does not match and ends in a RuntimeException naming the value. A null argument
         * also reaches the exception, because String.equals returns false for null.
         */
        static CRCCheckType getType(String type){
        	if (FULL.type().equals(type)) {
        		return FULL;
        	}

        	if (PARTIAL.type().equals(type)) {
        		return PARTIAL;
        	}

        	if (DISABLED.type().equals(type)) {
        		return DISABLED;
        	}

        	if (NONE.type().equals(type)) {
        		return NONE;
        	}

        	throw new RuntimeException("Invalid CRCCheckType value `" + type + "'.");
        }
        
        /**
         * Assigned only by the constructor and never changed afterwards.
         */
        private String _type;

        CRCCheckType(String type) {
            _type = type;
        }

        public String type() {
            return _type;
        }
    }

    /**
     * These defaults become the configured values whenever a key is missing, because the helper
     * passes each getter's current value as the fallback when reading.
     */
    private int _alignValue = 3;
    private int _attributesValue = 0;
    /**
     * Stays null unless set; the helper builds it only when auto-correction is enabled.
     */
    private AutoCorrectorConfiguration _autoCorrectorConfig;
    private int _caseValue = 1;
    /**
     * Remains FULL unless the configuration holds a non-blank crccheck value naming another type.
     */
    private CRCCheckType _crcCheckType = CRCCheckType.FULL;
    /**
     * The structured golden and penalizable attribute configurations are null until a setter
     * supplies them.
     */
    private PenalizerGoldenAttributeConfiguration _goldenAttributes = null;
    private int _localTmValue = 0;
    private int _mtValue = 15;
    private int _multipleTransValue = 1;
    /**
     * The non-literal, tag and whitespace groups each pair a fractional weight with integer min
     * and max bounds; the bounds are stored as given, with no check on their order.
     */
    private int _nonLiteralMaxValue = 10;
    private int _nonLiteralMinValue = 1;
    private double _nonLiteralValue = 0.5;
    /**
     * Holds only the original-filename regexp and replacement keys, under their full names, as
     * copied by the helper; null until set.
     */
    private Configuration _originalFilenameHelperConfig;
    private PenalizerPenalizableAttributeConfiguration _penalizableAttributes = null;
    private int _privateTuValue = 2;
    private int _publicTuValue = 0;
    private int _remoteTmValue = 0;
    private int _secondaryTmValue = 0;
    /**
     * Null unless set; the helper sets it only when the configured word list or single value is
     * non-empty.
     */
    private List<String> _singleWordList;
    private int _singleWordValue = 0;
    private int _tagMaxValue = 10;
    private int _tagMinValue = 1;
    private double _tagValue = 0.5;
    private int _whitespaceMaxValue = 10;
    private int _whitespaceMinValue = 1;
    private double _whitespaceValue = 0.5;
    private boolean enableAutoCorrection = false;
    private boolean enablePrivateContextTUs = false;
    private boolean enableMultiTransInContextTUs = false;

    /**
     * Deprecated plain-string views of attribute names; they start empty, so the getters return a
     * non-null set until a setter replaces it.
     */
    private Set<String> goldenAttributes = new HashSet<>();
    private Set<String> penalizableAttributes = new HashSet<>();

    public int getAlignValue() {
        return _alignValue;
    }

    public int getAttributesValue() {
        return _attributesValue;
    }

    public AutoCorrectorConfiguration getAutoCorrectorConfig() {
        return _autoCorrectorConfig;
    }

    public int getCaseValue() {
        return _caseValue;
    }

    public CRCCheckType getCRCCheckType() {
        return _crcCheckType;
    }

    /**
     * Returns the stored set itself, so changes made through it alter this configuration.
     */
    @Deprecated
    public Set<String> getGoldenAttributes() {
        return goldenAttributes;
    }

    /**
     * Returns the structured golden attribute configuration, or null if none was set.
     */
    public PenalizerGoldenAttributeConfiguration getGoldenAttributesConfiguration() {
        return _goldenAttributes;
    }

    public int getLocalTmValue() {
        return _localTmValue;
    }

    public int getMtValue() {
        return _mtValue;
    }

    public int getMultipleTransValue() {
        return _multipleTransValue;
    }

    public int getNonLiteralMaxValue() {
        return _nonLiteralMaxValue;
    }

    public int getNonLiteralMinValue() {
        return _nonLiteralMinValue;
    }

    public double getNonLiteralValue() {
        return _nonLiteralValue;
    }

    public Configuration getOriginalFilenameHelperConfig() {
        return _originalFilenameHelperConfig;
    }

    /**
     * Like getGoldenAttributes, returns the stored set itself rather than a copy.
     */
    @Deprecated
    public Set<String> getPenalizableAttributes() {
        return penalizableAttributes;
    }

    public PenalizerPenalizableAttributeConfiguration getPenalizableAttributesConfiguration() {
        return _penalizableAttributes;
    }

    public int getPrivateTuValue() {
        return _privateTuValue;
    }

    public int getPublicTuValue() {
        return _publicTuValue;
    }

    public int getRemoteTmValue() {
        return _remoteTmValue;
    }

    public int getSecondaryTmValue() {
        return _secondaryTmValue;
    }

    /**
     * Returns the stored list reference, which is null when no word list was configured.
     */
    public List<String> getSingleWordList() {
        return _singleWordList;
    }

    public int getSingleWordValue() {
        return _singleWordValue;
    }

    public int getTagMaxValue() {
        return _tagMaxValue;
    }

    public int getTagMinValue() {
        return _tagMinValue;
    }

    public double getTagValue() {
        return _tagValue;
    }

    public int getWhitespaceMaxValue() {
        return _whitespaceMaxValue;
    }

    public int getWhitespaceMinValue() {
        return _whitespaceMinValue;
    }

    public double getWhitespaceValue() {
        return _whitespaceValue;
    }

    /**
     * When true, the helper also builds the auto-corrector configuration on read and writes it out
     * on persist.
     */
    public boolean isEnableAutoCorrection() {
        return enableAutoCorrection;
    }

    public boolean isEnablePrivateContextTUs() {
        return enablePrivateContextTUs;
    }

    public boolean isEnableMultiTransInContextTUs() {
        return enableMultiTransInContextTUs;
    }

    public void setAlignValue(int alignValue) {
        _alignValue = alignValue;
    }

    public void setAttributesValue(int attributesValue) {
        _attributesValue = attributesValue;
    }

    public void setAutoCorrectorConfig(AutoCorrectorConfiguration config) {
        _autoCorrectorConfig = config;
    }

    public void setCaseValue(int caseValue) {
        _caseValue = caseValue;
    }

    public void setCRCCheckType(CRCCheckType type) {
        _crcCheckType = type;
    }

    public void setEnableAutoCorrection(boolean enableAutoCorrection) {
        this.enableAutoCorrection = enableAutoCorrection;
    }

    public void setEnablePrivateContextTUs(boolean flag) {
        this.enablePrivateContextTUs = flag;
    }

    public void setEnableMultiTransInContextTUs(boolean flag) {
        this.enableMultiTransInContextTUs = flag;
    }

    /**
     * Keeps the caller's set by reference, so later changes to that set show through here; a null
     * argument makes the getter return null.
     */
    @Deprecated
    public void setGoldenAttributes(Set<String> goldenAttributes) {
        this.goldenAttributes = goldenAttributes;
    }

    public void setGoldenAttributesConfiguration(PenalizerGoldenAttributeConfiguration conf) {
        _goldenAttributes = conf;
    }

    public void setLocalTmValue(int localTmValue) {
        _localTmValue = localTmValue;
    }

    public void setMtValue(int mtValue) {
        _mtValue = mtValue;
    }

    public void setMultipleTransValue(int multipleTransValue) {
        _multipleTransValue = multipleTransValue;
    }

    public void setNonLiteralMaxValue(int nonLiteralMaxValue) {
        _nonLiteralMaxValue = nonLiteralMaxValue;
    }

    public void setNonLiteralMinValue(int nonLiteralMinValue) {
        _nonLiteralMinValue = nonLiteralMinValue;
    }

    public void setNonLiteralValue(double nonLiteralValue) {
        _nonLiteralValue = nonLiteralValue;
    }

    /**
     * Stores the configuration object as given; the helper passes a fresh in-memory configuration
     * holding only filename helper keys.
     */
    public void setOriginalFilenameHelperConfig(Configuration config) {
        _originalFilenameHelperConfig = config;
    }

    @Deprecated
    public void setPenalizableAttributes(Set<String> penalizableAttributes) {
        this.penalizableAttributes = penalizableAttributes;
    }

    public void setPenalizableAttributesConfiguration(PenalizerPenalizableAttributeConfiguration conf) {
        _penalizableAttributes = conf;
    }

    public void setPrivateTuValue(int privateTuValue) {
        _privateTuValue = privateTuValue;
    }

    public void setPublicTuValue(int publicTuValue) {
        _publicTuValue = publicTuValue;
    }

    public void setRemoteTmValue(int remoteTmValue) {
        _remoteTmValue = remoteTmValue;
    }

    public void setSecondaryTmValue(int secondaryTmValue) {
        _secondaryTmValue = secondaryTmValue;
    }

    /**
     * Keeps the caller's list by reference; the helper may pass a fixed-size or single-element
     * list here.
     */
    public void setSingleWordList(List<String> words) {
        _singleWordList = words;
    }

    public void setSingleWordValue(int value) {
        _singleWordValue = value;
    }

    public void setTagMaxValue(int tagMaxValue) {
        _tagMaxValue = tagMaxValue;
    }

    public void setTagMinValue(int tagMinValue) {
        _tagMinValue = tagMinValue;
    }

    public void setTagValue(double tagValue) {
        _tagValue = tagValue;
    }

    public void setWhitespaceMaxValue(int whitespaceMaxValue) {
        _whitespaceMaxValue = whitespaceMaxValue;
    }

    public void setWhitespaceMinValue(int whitespaceMinValue) {
        _whitespaceMinValue = whitespaceMinValue;
    }

    public void setWhitespaceValue(double whitespaceValue) {
        _whitespaceValue = whitespaceValue;
    }
}
