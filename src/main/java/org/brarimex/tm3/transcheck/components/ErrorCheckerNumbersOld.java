/*
 * Flags numbers in a translated segment that have no counterpart on the other side, letting target
 * digits in another script count through a locale digit map. checkSegment reads four boolean
 * options, takes the plain text of source and target, and hands everything to checkDigitMismatch.
 * That method extracts number runs with patterns from createBasicNumberRegexp and normalises each
 * run with getPlainNumber. It then pairs source and target runs, using mapNumberToTargetAlphabet
 * to compare across scripts. The two returned lists become at most one error, and
 * getPossibleConfigurations publishes the same four options with the defaults checkSegment falls
 * back to.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.generic.Constants;

public class ErrorCheckerNumbersOld extends BaseErrorChecker implements TransCheckComponent {
    /**
     * The check type attached to every error raised here; its type() string is also this
     * component's name.
     */
    public static final ValidationCheckType s_check = ValidationCheckType.CHECKDIGITMISMATCH;

    public static final String CONFIG_DIGITMAP = "transcheck.numbers.digitmap";
    public static final String CONFIG_DASHES_SEPARATE_NUMBERS = "transcheck.numbers.dashesseparatenumbers";
    public static final String CONFIG_IGNORE_DASHES = "transcheck.numbers.ignoredashes";
    public static final String CONFIG_IGNORE_PUNCTUATION = "transcheck.numbers.ignorepunctuation";
    public static final String CONFIG_IGNORE_LEADING_ZEROS = "transcheck.numbers.ignoreleadingzeros";

    @Override
    public List<SegmentError> checkSegment(final ValidationResultType severity, final XliffSegment segment,
            TransCheckConfig config) {
        List<SegmentError> result = new ArrayList<>();

        // Keys are characters of the source script and values their counterparts in the target
        // script; keys and values become the character classes of the two number patterns.
        Map<String, String> digitMap = Constants.getNumericalMap(segment.getSourceLocale(), segment.getTargetLocale());
        // These four values go to checkDigitMismatch as they are. Each is read from the extra
        // configuration, with the default that getPossibleConfigurations lists.
        Configuration options = config.getConfiguration();
        boolean dashesSeparateNumbers = options.getBoolean(CONFIG_DASHES_SEPARATE_NUMBERS, true);
        boolean ignoreDashes = options.getBoolean(CONFIG_IGNORE_DASHES, false);
        boolean ignorePunctuation = options.getBoolean(CONFIG_IGNORE_PUNCTUATION, true);
        boolean ignoreLeadingZeros = options.getBoolean(CONFIG_IGNORE_LEADING_ZEROS, false);

        final String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
        // Text with tracked changes accepted; a missing target stays null, which
        // checkDigitMismatch treats like an empty one and reports nothing.
        final String targetNoTags = segment.getTarget() != null ?
                segment.getTarget().getAcceptedChangesTextWithWhite() :
                null;

        // check format; check digits 1-1
        List<String>[] mismatches = checkDigitMismatch(segment.getSourceLocale(), sourceNoTags,
                segment.getTargetLocale(), targetNoTags, digitMap, dashesSeparateNumbers, ignoreDashes,
                ignorePunctuation, ignoreLeadingZeros);
        // Both mismatch lists are highlighted, whichever message is chosen below.
        SegmentError.Highlights highlights = new SegmentError.Highlights(false, mismatches[0], mismatches[1]);

        // At most one error per segment: the combined message when both sides have leftovers,
        // otherwise the message for the one non-empty side, and no error when both lists are
        // empty.
        if (mismatches[0].size() > 0 && mismatches[1].size() > 0) {
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheckValidator.54"), StringUtils.join(mismatches[0], ", "),
                            StringUtils.join(mismatches[1], ", ")),
                    Messages.getString("TransCheckExplanation.150"), highlights);
        } else {
            if (mismatches[0].size() > 0) {
                addError(result, s_check, severity,
                        String.format(Messages.getString("TransCheckValidator.55"),
                                StringUtils.join(mismatches[0], ", ")),
                        Messages.getString("TransCheckExplanation.150"), highlights);
            } else if (mismatches[1].size() > 0) {
                addError(result, s_check, severity,
                        String.format(Messages.getString("TransCheckValidator.56"),
                                StringUtils.join(mismatches[1], ", ")),
                        Messages.getString("TransCheckExplanation.150"), highlights);
            }
        }

        return result;
    }

    @Override
    public String getDescription() {
        return Messages.getString("TransCheckComponentDescription.10");
    }

    @Override
    public String getDisplayName() {
        return Messages.getString("TransCheckComponent.10");
    }

    @Override
    public String getName() {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        // LinkedHashMap keeps the options in insertion order, so they are listed in this order;
        // the fourth holder argument repeats the default checkSegment passes to getBoolean, so
        // change both together.
        Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

        ConfigurationValueHolder holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                "Dashes Separate Numbers", null, true, true, false);
        result.put(CONFIG_DASHES_SEPARATE_NUMBERS, holder);

        holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Ignore Dashes Within Numbers", null,
                false, true, false);
        result.put(CONFIG_IGNORE_DASHES, holder);

        holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Ignore Punctuation", null, true, true,
                false);
        result.put(CONFIG_IGNORE_PUNCTUATION, holder);

        holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Ignore Leading Zeros", null, false, true,
                false);
        result.put(CONFIG_IGNORE_LEADING_ZEROS, holder);

        return result;
    }

    /**
     * Returns numbers as written: [0] holds source numbers with no match in the target, [1] holds
     * leftover target numbers; matched pairs whose separators differ go into both. Each source
     * number consumes one matching target entry, so duplicates need as many target occurrences:
     * with 5 among the map keys, source "5 and 5" against target "5" reports the second 5.
     */
    private List<String>[] checkDigitMismatch(Locale sourceLocale, String source, Locale targetLocale, String target,
            Map<String, String> numericalMap, boolean dashesSeparateNumbers, boolean ignoreDashes,
            boolean ignorePunctuation, boolean ignoreLeadingZeros) {
        // [0]: mismatched numbers of the source, [1]: mismatched numbers of the target
        @SuppressWarnings("unchecked")
        ArrayList<String>[] result = new ArrayList[2];
        result[0] = new ArrayList<>();
        result[1] = new ArrayList<>();

        // isEmpty also covers null, so a segment without a target reports nothing even when its
        // source has numbers.
        if (StringUtils.isEmpty(target))
            return result;

        // A null or empty map is fetched again from Constants for the two locales.
        if (MapUtils.isEmpty(numericalMap))
            numericalMap = Constants.getNumericalMap(sourceLocale, targetLocale);

        // Source runs use the map keys, target runs the map values.
        String sourceDigitsRegex = createBasicNumberRegexp(numericalMap, true);
        String targetDigitsRegex = createBasicNumberRegexp(numericalMap, false);

        // Without dashesSeparateNumbers, dashes, commas, dots, apostrophes and (no-break) spaces
        // join digit runs, so "10-20" is one number. With it (the default), it is "10" and "20".
        String separators = "[-\u2013\u2011,.\\s\u00A0']";
        // The two separator sets differ only in the three dash characters.
        if (dashesSeparateNumbers)
            separators = "[,.'\\s\u00A0]";

        // A number is one digit run followed by any count of separator-plus-run pairs, so a
        // trailing separator as in "5." is not part of the match.
        String sourceNumberRegex = sourceDigitsRegex + "(" + separators + sourceDigitsRegex + ")*";
        String targetNumberRegex = targetDigitsRegex + "(" + separators + targetDigitsRegex + ")*";

        Pattern sourceNumberPattern = Pattern.compile(sourceNumberRegex);
        Pattern targetNumberPattern = Pattern.compile(targetNumberRegex);

        Matcher sourceNumberMatcher = sourceNumberPattern.matcher(source);
        // The target is matched with the source pattern on purpose: this list collects target
        // numbers written in the source script, while the next matcher finds those in the target
        // script.
        Matcher targetNumberMatcher = sourceNumberPattern.matcher(target);
        Matcher mappedTargetNumberMatcher = targetNumberPattern.matcher(target);

        // Each *Full list keeps the matched text and its partner the getPlainNumber form at the
        // same index, which is why every removal below is done on both lists of a pair.
        ArrayList<String> srcDigitsFull = new ArrayList<>();
        ArrayList<String> srcDigits = new ArrayList<>();
        ArrayList<String> tgtDigitsFull = new ArrayList<>();
        ArrayList<String> tgtDigits = new ArrayList<>();
        ArrayList<String> mappedTgtDigitsFull = new ArrayList<>();
        ArrayList<String> mappedTgtDigits = new ArrayList<>();

        while (sourceNumberMatcher.find()) {
            srcDigitsFull.add(sourceNumberMatcher.group());
            srcDigits.add(getPlainNumber(sourceNumberMatcher.group(), ignoreDashes, ignorePunctuation,
                    ignoreLeadingZeros));
        }

        while (targetNumberMatcher.find()) {
            tgtDigitsFull.add(targetNumberMatcher.group());
            tgtDigits.add(getPlainNumber(targetNumberMatcher.group(), ignoreDashes, ignorePunctuation,
                    ignoreLeadingZeros));
        }

        // When the scripts share characters both patterns find the same run, and this keeps it out
        // of the second list so it is not counted twice.
        while (mappedTargetNumberMatcher.find()) {
            String num = mappedTargetNumberMatcher.group();
            String plainNum = getPlainNumber(num, ignoreDashes, ignorePunctuation, ignoreLeadingZeros);

            // skip numbers already found with the source alphabet
            if (!tgtDigits.contains(plainNum)) {
                mappedTgtDigitsFull.add(num);
                mappedTgtDigits.add(plainNum);
            }
        }

        ArrayList<StringPair> detectedMapping = new ArrayList<>();

        int max = srcDigits.size();
        for (int i = 0; i < max; i++) {
            String srcNumber = srcDigits.get(i);
            String mappedSrcNumber = mapNumberToTargetAlphabet(srcNumber, numericalMap);

            if (tgtDigits.contains(srcNumber) || tgtDigits.contains(mappedSrcNumber)) {
                // the number exists in the target, either as is or mapped by the numerical map
            } else {
                // not found in the target with either alphabet
                if (!mappedTgtDigits.contains(mappedSrcNumber))
                    result[0].add(srcDigitsFull.get(i));
            }

            // The first target entry equal to the source number is consumed, and the written forms
            // are kept as a pair for the separator comparison below; only exact matches in the
            // source script are paired.
            int offset = tgtDigits.indexOf(srcNumber);
            if (offset != -1) {
                detectedMapping.add(new StringPair(srcDigitsFull.get(i), tgtDigitsFull.get(offset)));
                tgtDigitsFull.remove(offset);
                tgtDigits.remove(offset);
            }

            // A match through the digit map is also consumed but not paired, so its separators are
            // never compared.
            if (!srcNumber.equals(mappedSrcNumber)) {
                offset = tgtDigits.indexOf(mappedSrcNumber);
                if (offset != -1) {
                    tgtDigitsFull.remove(offset);
                    tgtDigits.remove(offset);
                }
            }

            // Consumes one entry of the target-script list as well, so it is not reported as extra
            // at the end.
            offset = mappedTgtDigits.indexOf(mappedSrcNumber);
            if (offset != -1) {
                mappedTgtDigitsFull.remove(offset);
                mappedTgtDigits.remove(offset);
            }
        }

        // Compares how matched pairs are punctuated: punctuation separators become "|" instead of
        // being removed, so pairs whose plain digits agreed but whose separators sit in different
        // places, or are missing on one side, are reported on both sides. It runs only with
        // ignorePunctuation, because otherwise the separators kept by getPlainNumber already had
        // to line up for the pair to match.
        if (ignorePunctuation && detectedMapping.size() > 0) {
            int max1 = detectedMapping.size();
            for (int i = 0; i < max1; i++) {
                String sourceNumber = detectedMapping.get(i).getKey();
                String targetNumber = detectedMapping.get(i).getValue();

                String comparedSource = Constants.re_separatorsPunctuation.matcher(sourceNumber).replaceAll("|");
                String comparedTarget = Constants.re_separatorsPunctuation.matcher(targetNumber).replaceAll("|");

                if (ignoreDashes) {
                    comparedSource = Constants.re_separatorsDash.matcher(comparedSource).replaceAll("");
                    comparedTarget = Constants.re_separatorsDash.matcher(comparedTarget).replaceAll("");
                }

                if (ignoreLeadingZeros) {
                    comparedSource = StringUtils.stripStart(comparedSource, "0");
                    comparedTarget = StringUtils.stripStart(comparedTarget, "0");
                }

                if (!comparedSource.equals(comparedTarget)) {
                    result[0].add(sourceNumber);
                    result[1].add(targetNumber);
                }
            }
        }

        // Target numbers no source number consumed are reported as extra.
        result[1].addAll(tgtDigitsFull);
        result[1].addAll(mappedTgtDigitsFull);

        return result;
    }

    /**
     * Builds one character class from every key (source) or every value (target) followed by "+",
     * so entry order does not matter and each entry adds its characters to the set.
     */
    private String createBasicNumberRegexp(Map<String, String> numericalMap, boolean isSource) {
        StringBuffer result = new StringBuffer();

        result.append("[");
        Iterator<Map.Entry<String, String>> it = numericalMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> temp = it.next();
            result.append(isSource ? temp.getKey() : temp.getValue());
        }
        result.append("]+");

        return result.toString();
    }

    /**
     * Normalises a number for comparison: removes the separators the flags say to ignore, then
     * turns each remaining separator into "|" so different separator characters in the same place
     * compare equal. With ignoreLeadingZeros a run of only zeros becomes the empty string, so "0"
     * and "00" compare equal.
     */
    private String getPlainNumber(String number, boolean ignoreDashes, boolean ignorePunctuation,
            boolean ignoreLeadingZeros) {
        String result = number;

        if (ignoreDashes && ignorePunctuation) {
            result = Constants.re_separatorsDashPunctuation.matcher(result).replaceAll("");
        } else if (ignoreDashes) {
            result = Constants.re_separatorsDash.matcher(result).replaceAll("");
        } else if (ignorePunctuation) {
            result = Constants.re_separatorsPunctuation.matcher(result).replaceAll("");
        }

        result = Constants.re_separatorsDashPunctuation.matcher(result).replaceAll("|");

        if (ignoreLeadingZeros)
            result = StringUtils.stripStart(result, "0");

        return result;
    }

    /**
     * Converts a plain number into the target script one character at a time; characters without a
     * map entry are kept as they are.
     */
    private String mapNumberToTargetAlphabet(String number, Map<String, String> numericalMap) {
        StringBuffer result = new StringBuffer();

        int max = number.length();
        for (int i = 0; i < max; i++) {
            String ch = number.substring(i, i + 1);
            String mappedChar = numericalMap.get(ch);
            result.append(mappedChar != null ? mappedChar : ch);
        }

        return result.toString();
    }
}
