/*
 * Holds editor option flags and converts them to and from one attribute string. The defaults allow
 * merge and split-merge, turn the other flags off, set grading to NONE and allow ALL MT providers.
 * readFromAttribute starts from these defaults and overwrites only the names it finds.
 * persistToAttribute writes all seven options in a fixed order, so reading its output back gives
 * the same values.
 */
package org.brarimex.foundation3.xliff.model;

import org.apache.commons.lang.StringUtils;

/**
 * Editor options, stored as {@code name=value} pairs separated by ';'.
 */
public class EditorOptions {

    public enum GradingEnum {
        NONE, OPTIONAL, REQUIRED
    }

    public enum MTProviderEnum {
        ALL, NONE
    }

    private static final String CAN_ADD_FORMATTING = "canAddFormatting";
    private static final String CAN_EDIT_SOURCE = "canEditSource";
    private static final String CAN_MERGE = "canMerge";
    private static final String CAN_SPLIT_MERGE = "canSplitMerge";
    private static final String CAN_UNLOCK_EXACTS = "canUnlockExacts";
    private static final String GRADING = "grading";
    private static final String MT_PROVIDER = "mtProvider";

    private boolean _canAddFormatting;
    private boolean _canEditSource;
    private boolean _canMerge = true;
    private boolean _canSplitMerge = true;
    private boolean _canUnlockExacts;
    private GradingEnum _grading = GradingEnum.NONE;
    private MTProviderEnum _allowedMTProvider = MTProviderEnum.ALL;

    /**
     * Null or blank gives the defaults; unknown names are ignored.
     */
    public static EditorOptions readFromAttribute(String attribute) {
        EditorOptions options = new EditorOptions();
        if (StringUtils.isNotBlank(attribute)) {
            // Each ';'-separated piece is split at its first '=' and trimmed. A piece without '='
            // keeps the whole piece as its name and gets an empty value, so a bare boolean name
            // sets that flag to false. Trailing empty pieces are dropped by split.
            for (String pair : attribute.split(";")) {
                String name = StringUtils.substringBefore(pair, "=").trim();
                String value = StringUtils.substringAfter(pair, "=").trim();
                // Only "true", in any letter case, gives true; values such as "yes" or "1" give
                // false.
                boolean flag = Boolean.parseBoolean(value);
                switch (name) {
                case CAN_ADD_FORMATTING: options._canAddFormatting = flag; break;
                case CAN_EDIT_SOURCE: options._canEditSource = flag; break;
                case CAN_MERGE: options._canMerge = flag; break;
                case CAN_SPLIT_MERGE: options._canSplitMerge = flag; break;
                case CAN_UNLOCK_EXACTS: options._canUnlockExacts = flag; break;
                // valueOf needs the exact constant name, case included. An unknown or empty value
                // throws IllegalArgumentException, and the whole read fails.
                case GRADING: options._grading = GradingEnum.valueOf(value); break;
                case MT_PROVIDER: options._allowedMTProvider = MTProviderEnum.valueOf(value); break;
                default: break;
                }
            }
        }
        return options;
    }

    /**
     * The attribute value holding every option.
     */
    public String persistToAttribute() {
        // With the defaults this gives
        // canAddFormatting=false;canEditSource=false;canMerge=true;canSplitMerge=true;canUnlockExacts=false;grading=NONE;mtProvider=ALL.
        // Enum values print as their constant names, which valueOf accepts back.
        return CAN_ADD_FORMATTING + '=' + _canAddFormatting + ';' + CAN_EDIT_SOURCE + '=' + _canEditSource + ';'
                + CAN_MERGE + '=' + _canMerge + ';' + CAN_SPLIT_MERGE + '=' + _canSplitMerge + ';'
                + CAN_UNLOCK_EXACTS + '=' + _canUnlockExacts + ';' + GRADING + '=' + _grading + ';' + MT_PROVIDER
                + '=' + _allowedMTProvider;
    }

    public boolean isCanAddFormatting() {
        return _canAddFormatting;
    }

    public void setCanAddFormatting(boolean canAddFormatting) {
        _canAddFormatting = canAddFormatting;
    }

    public boolean isCanEditSource() {
        return _canEditSource;
    }

    public void setCanEditSource(boolean canEditSource) {
        _canEditSource = canEditSource;
    }

    public boolean isCanMerge() {
        return _canMerge;
    }

    public void setCanMerge(boolean canMerge) {
        _canMerge = canMerge;
    }

    public boolean isCanSplitMerge() {
        return _canSplitMerge;
    }

    public void setCanSplitMerge(boolean canSplitMerge) {
        _canSplitMerge = canSplitMerge;
    }

    public boolean isCanUnlockExacts() {
        return _canUnlockExacts;
    }

    public void setCanUnlockExacts(boolean canUnlockExacts) {
        _canUnlockExacts = canUnlockExacts;
    }

    public GradingEnum getGrading() {
        return _grading;
    }

    public void setGrading(GradingEnum grading) {
        _grading = grading;
    }

    public MTProviderEnum getAllowedMTProvider() {
        return _allowedMTProvider;
    }

    public void setAllowedMTProvider(MTProviderEnum allowedMTProvider) {
        _allowedMTProvider = allowedMTProvider;
    }
}
