/*
 * Flags capitalization differences between a segment's source and target text and reports each
 * finding as a SegmentError through the inherited addError. checkSegment first asks the base class
 * whether the segment may be checked. It then runs up to four independent sub-checks, each
 * switched on by a config flag, in a fixed order that also sets the order of errors in the result.
 * Every sub-check acts only when both locales report isWesternLocale and the target text is
 * non-empty; otherwise it reports nothing. The word-level checks split text with the inherited
 * getWords and use isTitleCase, while the all-caps check applies isAllUpperCase to whole strings.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerCapitalization extends BaseErrorChecker implements TransCheckComponent {

    /**
     * Tags every error this checker adds, and its type() is what getName returns.
     */
    public static final ValidationCheckType s_check = ValidationCheckType.CHECKCAPITALIZATION;

    private static final String SOURCE_CAPITALIZATION_MISMATCH_CHECK = Messages
            .getString("ErrorCheckerCapitalization.0"); //$NON-NLS-1$

    private static final String TARGET_CAPITALIZATION_MISMATCH_CHECK = Messages
            .getString("ErrorCheckerCapitalization.1"); //$NON-NLS-1$

    private static final String FIRST_WORD_CASE_DIFFERENCE_CHECK = Messages
            .getString("ErrorCheckerCapitalization.2"); //$NON-NLS-1$

    private static final String ALL_CAPS_MISMATCH = Messages
            .getString("ErrorCheckerCapitalization.3"); //$NON-NLS-1$

    private static final String SKIP_CONTEXT_MATCHES = Messages
            .getString("ErrorCheckerCapitalization.4"); //$NON-NLS-1$

    private static final String SKIP_EXACT_MATCHES = Messages
            .getString("ErrorCheckerCapitalization.5"); //$NON-NLS-1$

    private static final String CAPITALIZATION_CHECK = Messages
            .getString("ErrorCheckerCapitalization.6"); //$NON-NLS-1$

    private static final String CAPITALIZATION_CHECK_DESCRIPTION = Messages
            .getString("ErrorCheckerCapitalization.7"); //$NON-NLS-1$

    private static final String TARGET_CAPITALIZATION_MISSMATCH_EXPLANATION = Messages
            .getString("ErrorCheckerCapitalization.8"); //$NON-NLS-1$

    private static final String S_IN_SOURCE_NOT_CAPITALIZED_IN_TARGET = Messages
            .getString("ErrorCheckerCapitalization.9"); //$NON-NLS-1$

    private static final String SOURCE_CAPITALIZATION_MISSMATCH_EXPLANATION = Messages
            .getString("ErrorCheckerCapitalization.10"); //$NON-NLS-1$

    private static final String S_IN_TARGET_NOT_CAPITALIZED_IN_SOURCE = Messages
            .getString("ErrorCheckerCapitalization.11"); //$NON-NLS-1$

    private static final String FIRST_WORD_CASE_DIFFERENCE_EXPLANATION = Messages
            .getString("ErrorCheckerCapitalization.12"); //$NON-NLS-1$

    private static final String FIRST_TARGET_WORD_CAPITALIZED_SOURCE_IS_NOT = Messages
            .getString("ErrorCheckerCapitalization.13"); //$NON-NLS-1$

    private static final String FIRST_SOURCE_WORD_CAPITALIZED_TARGET_IS_NOT = Messages
            .getString("ErrorCheckerCapitalization.14"); //$NON-NLS-1$

    private static final String ALL_CAPS_MISSMATCH_EXPLANATION = Messages
            .getString("ErrorCheckerCapitalization.15"); //$NON-NLS-1$

    private static final String ALL_TARGET_CAPITALIZED_SOURCE_IS_NOT = Messages
            .getString("ErrorCheckerCapitalization.16"); //$NON-NLS-1$

    private static final String ALL_SOURCE_CAPITALIZED_TARGET_IS_NOT = Messages
            .getString("ErrorCheckerCapitalization.17"); //$NON-NLS-1$

    /**
     * These keys name the options listed by getPossibleConfigurations; checkSegment does not look
     * them up but reads the matching settings through the TransCheckConfig getters.
     */
    public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.capitalization.skip.uneditedexactmatches"; //$NON-NLS-1$

    private static final String COMMA_WITH_SPACE = ", "; //$NON-NLS-1$

    public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.capitalization.skip.uneditedcontextmatches"; //$NON-NLS-1$

    public static final String CONFIG_CHECK_ALLCAPS_MISMATCH = "transcheck.capitalization.check.allcapsmismatch"; //$NON-NLS-1$

    public static final String CONFIG_CHECK_FIRST_WORD_CASE_DIFF = "transcheck.capitalization.check.firstwordcasediff"; //$NON-NLS-1$

    public static final String CONFIG_CHECK_TARGET_CAPITALIZATION_MISMATCH = "transcheck.capitalization.check.targetcapitalizationmismatch"; //$NON-NLS-1$

    public static final String CONFIG_CHECK_SOURCE_CAPITALIZATION_MISMATCH = "transcheck.capitalization.check.sourcecapitalizationmismatch"; //$NON-NLS-1$

    @Override
    public List<SegmentError> checkSegment(
            ValidationResultType severity,
            XliffSegment segment,
            TransCheckConfig config) {

        // The list is returned even when empty, so checkSegment never returns null.
        ArrayList<SegmentError> result = new ArrayList<SegmentError>();

        boolean skipUneditedExacts = config.isCapitalizationCheckExludeExactMatches();

        boolean skipUneditedContexts = config.isCapitalizationCheckExludeContextMatches();

        // Both skip flags are handed to the base class; if it rejects the segment, the empty list
        // is returned and none of the sub-checks run.
        if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
            return result;
        }

        boolean checkAllCapsMismatch = config.isCapitalizationCheckAllCapsMisMatch();
        boolean checkFirstWordCaseDiff = config.isCapitalizationCheckFirstWordCase();
        boolean checkTargetCapsMismatch = config.isCapitalizationCheckTargetMismatch();
        boolean checkSourceCapsMismatch = config.isCapitalizationCheckSourceMismatch();

        String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();

        // A segment without a target yields null here; each sub-check tests the target with
        // StringUtils.isEmpty, which treats null like an empty string, so such a segment gets no
        // capitalization errors.
        String targetNoTags = (segment.getTarget() != null ? segment.getTarget()
                .getAcceptedChangesTextWithWhite() : null);

        if (checkAllCapsMismatch) {
            int rc = checkAllCapsMismatch(sourceNoTags, targetNoTags, segment.getSourceLocale(),
                    segment.getTargetLocale());
            // A return of -1 means only the source is all caps and 1 means only the target is. For
            // example, source "SAVE FILE" with target "Datei speichern" gives -1 and selects
            // ALL_SOURCE_CAPITALIZED_TARGET_IS_NOT.
            if (rc != 0) {
                addError(
                        result,
                        s_check,
                        severity,
                        rc == -1 ? ALL_SOURCE_CAPITALIZED_TARGET_IS_NOT
                                : ALL_TARGET_CAPITALIZED_SOURCE_IS_NOT,
                        ALL_CAPS_MISSMATCH_EXPLANATION);
            }
        }

        if (checkFirstWordCaseDiff) {
            int rc = checkFirstWordCaseDifference(sourceNoTags, targetNoTags, segment.getSourceLocale(),
                    segment.getTargetLocale());
            // Same sign convention as above: -1 means the source's first word is capitalized and
            // the target's is not, and 1 means the reverse.
            if (rc != 0) {
                addError(
                        result,
                        s_check,
                        severity,
                        rc == -1 ? FIRST_SOURCE_WORD_CAPITALIZED_TARGET_IS_NOT
                                : FIRST_TARGET_WORD_CAPITALIZED_SOURCE_IS_NOT,
                        FIRST_WORD_CASE_DIFFERENCE_EXPLANATION);
            }
        }

        if (checkTargetCapsMismatch) {
            List<String> words = checkTargetCapitalizationMismatch(
                    sourceNoTags, targetNoTags,
                    segment.getSourceLocale(),
                    segment.getTargetLocale());
            // CollectionUtils.isNotEmpty is false for null as well as for an empty list, so the
            // null returned for non-western locales or an empty target adds no error. Found words
            // such as ["Save", "Open"] are joined as "Save, Open" into the message. This list goes
            // in the last Highlights argument, whereas the source check below passes its list as
            // the second one.
            if (CollectionUtils.isNotEmpty(words)) {
                addError(
                        result,
                        s_check,
                        severity,
                        String.format(S_IN_TARGET_NOT_CAPITALIZED_IN_SOURCE, StringUtils.join(words, COMMA_WITH_SPACE)),
                        TARGET_CAPITALIZATION_MISSMATCH_EXPLANATION,
                        new SegmentError.Highlights(false, null, words));
            }
        }

        if (checkSourceCapsMismatch) {
            List<String> words = checkSourceCapitalizationMismatch(
                    sourceNoTags, targetNoTags,
                    segment.getSourceLocale(),
                    segment.getTargetLocale());
            if (CollectionUtils.isNotEmpty(words)) {
                addError(
                        result,
                        s_check,
                        severity,
                        String.format(S_IN_SOURCE_NOT_CAPITALIZED_IN_TARGET, StringUtils.join(words, COMMA_WITH_SPACE)),
                        SOURCE_CAPITALIZATION_MISSMATCH_EXPLANATION,
                        new SegmentError.Highlights(false, words, null));
            }
        }

        return result;
    }

    @Override
    public String getDescription() {
        return CAPITALIZATION_CHECK_DESCRIPTION;
    }

    @Override
    public String getDisplayName() {
        return CAPITALIZATION_CHECK;
    }

    @Override
    public String getName() {
        return s_check.type();
    }

    /**
     * LinkedHashMap keeps insertion order, so the options come out as the four sub-checks followed
     * by the two skip flags. Only the all-caps holder is built with true; the other three
     * sub-checks and both skip flags get false.
     */
    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

        ConfigurationValueHolder holder = null;

        holder = new ConfigurationValueHolder(
                ConfigurationTypesEnum.SUBCHECK,
                ALL_CAPS_MISMATCH,
                true);

        result.put(CONFIG_CHECK_ALLCAPS_MISMATCH, holder);

        holder = new ConfigurationValueHolder(
                ConfigurationTypesEnum.SUBCHECK,
                FIRST_WORD_CASE_DIFFERENCE_CHECK,
                false);

        result.put(CONFIG_CHECK_FIRST_WORD_CASE_DIFF, holder);

        holder = new ConfigurationValueHolder(
                ConfigurationTypesEnum.SUBCHECK,
                TARGET_CAPITALIZATION_MISMATCH_CHECK,
                false);

        result.put(CONFIG_CHECK_TARGET_CAPITALIZATION_MISMATCH, holder);

        holder = new ConfigurationValueHolder(
                ConfigurationTypesEnum.SUBCHECK,
                SOURCE_CAPITALIZATION_MISMATCH_CHECK,
                false);

        result.put(CONFIG_CHECK_SOURCE_CAPITALIZATION_MISMATCH, holder);

        result.put(CONFIG_SKIP_UNEDITED_EXACTS,
                new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, SKIP_EXACT_MATCHES, false));

        result.put(CONFIG_SKIP_UNEDITED_CONTEXTS,
                new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, SKIP_CONTEXT_MATCHES, false));

        return result;
    }

    /**
     * Returns 0 when both texts or neither text is all upper case, -1 when only the source is, and
     * 1 when only the target is. A text with no letters never counts as all upper case, so source
     * "123" against target "ABC" gives 1. A non-western locale pair or an empty target always
     * gives 0.
     */
    private int checkAllCapsMismatch(String source, String target, Locale sourceLocale, Locale targetLocale) {
        if (sourceLocale.isWesternLocale() && targetLocale.isWesternLocale()) {
            if (StringUtils.isEmpty(target)) {
                return 0;
            }
            boolean sourceAllUpper = isAllUpperCase(source);
            boolean targetAllUpper = isAllUpperCase(target);
            if (sourceAllUpper && targetAllUpper) {
                return 0;
            } else if (!sourceAllUpper && !targetAllUpper) {
                return 0;
            }
            return (sourceAllUpper ? -1 : 1);
        }
        return 0;
    }

    /**
     * Compares only the first character of each text's first word, e.g. "Open file" against "datei
     * öffnen" gives -1. The result is 0 if either text has no words, if either first character is
     * not a letter (source "3 files" against target "Drei Dateien"), or if the locales are not
     * both western.
     */
    private int checkFirstWordCaseDifference(String source, String target, Locale sourceLocale, Locale targetLocale) {
        if (sourceLocale.isWesternLocale() && targetLocale.isWesternLocale()) {
            if (StringUtils.isEmpty(target)) {
                return 0;
            }
            List<String> srcWords = getWords(source, sourceLocale);
            List<String> trgWords = getWords(target, targetLocale);
            if ((srcWords.size() == 0) || (trgWords.size() == 0)) {
                return 0;
            }
            char srcChar = srcWords.get(0).charAt(0);
            char trgChar = trgWords.get(0).charAt(0);
            if (Character.isLetter(srcChar) && Character.isLetter(trgChar)) {
                boolean srcCase = Character.isUpperCase(srcChar);
                boolean trgCase = Character.isUpperCase(trgChar);
                if (srcCase != trgCase) {
                    return (srcCase ? -1 : 1);
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Collects title-case source words that appear in the target only in forms that are not title
     * case. A word missing from the target entirely is never reported, and one title-case
     * occurrence anywhere in the target clears it. Repeated source words are checked and added
     * once per occurrence, so the list can hold duplicates. The method returns null for a
     * non-western locale pair or an empty target; otherwise it returns a list, possibly empty.
     */
    private ArrayList<String> checkSourceCapitalizationMismatch(
            String source,
            String target,
            Locale sourceLocale,
            Locale targetLocale) {

        if (sourceLocale.isWesternLocale() && targetLocale.isWesternLocale()) {
            if (StringUtils.isEmpty(target)) {
                return null;
            }
            ArrayList<String> result = new ArrayList<String>();
            List<String> srcWords = getWords(source, sourceLocale);
            List<String> trgWords = getWords(target, targetLocale);
            boolean error;
            int maxi = srcWords.size();
            int maxj;
            int i, j;
            String srcWord, trgWord;
// The outer loop starts at index 1, so the first source word is never compared here; its case is
// handled by checkFirstWordCaseDifference. The inner loop starts at 0, so any target word can
// match.
nextword:   for (i = 1; i < maxi; ++i) {
                srcWord = srcWords.get(i);
                error = false;
                if (isTitleCase(srcWord)) {
                    maxj = trgWords.size();
                    for (j = 0; j < maxj; ++j) {
                        trgWord = trgWords.get(j);
                        // The comparison ignores case. For example, source "Click Save now" with
                        // target "Klicken Sie save" matches "Save" to "save", which is not title
                        // case, so error becomes true and "Save" is added. A target of "save Save"
                        // would hit the title-case "Save" and skip the word through continue
                        // nextword.
                        if (srcWord.equalsIgnoreCase(trgWord)) {
                            if (isTitleCase(trgWord)) {
                                // if there is any correct capitalisation we do not add it to the result.
                                continue nextword;
                            }
                            error = true;
                        }
                    }
                    if (error) {
                        result.add(srcWord);
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Mirror of checkSourceCapitalizationMismatch with the roles swapped: it walks the target
     * words from the second one onward and searches the whole source list. It reports target words
     * that are title case where every case-insensitive match in the source is not. It has the same
     * null and duplicate behaviour.
     */
    private List<String> checkTargetCapitalizationMismatch(
            String source,
            String target,
            Locale sourceLocale,
            Locale targetLocale) {

        if (sourceLocale.isWesternLocale() && targetLocale.isWesternLocale()) {
            if (StringUtils.isEmpty(target)) {
                return null;
            }
            ArrayList<String> result = new ArrayList<String>();
            List<String> srcWords = getWords(source, sourceLocale);
            List<String> trgWords = getWords(target, targetLocale);
            boolean error;
            int maxi = trgWords.size();
            int maxj;
            int i, j;
            String srcWord, trgWord;
nextword:   for (i = 1; i < maxi; ++i) {
                trgWord = trgWords.get(i);
                error = false;
                if (isTitleCase(trgWord)) {
                    maxj = srcWords.size();
                    for (j = 0; j < maxj; ++j) {
                        srcWord = srcWords.get(j);
                        if (trgWord.equalsIgnoreCase(srcWord)) {
                            if (isTitleCase(srcWord)) {
                                // if there is any correct capitalisation we do not add it to the result.
                                continue nextword;
                            }
                            error = true;
                        }
                    }
                    if (error) {
                        result.add(trgWord);
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Non-letters are skipped, and the loop stops at the first letter that is not upper case.
     * Examples: "OK!" gives true, "Ok" gives false, and "" or "42" gives false because no letter
     * was seen.
     */
    private boolean isAllUpperCase(String value) {
        boolean haveLetter = false;
        int i, max = value.length();
        char ch;
        for (i = 0; i < max; ++i) {
            ch = value.charAt(i);
            if (Character.isLetter(ch)) {
                haveLetter = true;
                if (!Character.isUpperCase(ch)) {
                    return false;
                }
            }
        }
        if (haveLetter) {
            return true;
        }
        // a text without any letters is not considered all upper case
        return false;
    }

    /**
     * True only for strings of at least two characters whose first character is upper case or
     * Unicode title case and whose second is lower case. So "Save" is true, while "SAVE", "S",
     * "sAve" and "O'Neil" are false; the last fails because an apostrophe is not lower case.
     */
    private boolean isTitleCase(String value) {
        if (StringUtils.isEmpty(value) || (value.length() < 2)) {
            return false;
        }
        return ((Character.isUpperCase(value.charAt(0)) || Character.isTitleCase(value.charAt(0)))
                && Character.isLowerCase(value.charAt(1)));
    }
}
