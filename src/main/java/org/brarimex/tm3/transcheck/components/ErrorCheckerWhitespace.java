/*
 * Checks a translated XLIFF segment for whitespace problems in the target compared with its
 * source, and returns one SegmentError for each kind of problem found. checkSegment first asks the
 * base class whether the segment may be checked at all, using the skip-unedited-exact and
 * skip-unedited-context flags. It then flattens source and target into strings in which
 * non-renderable tags become {tag} and renderable formatting tags vanish. Those strings drive the
 * double-space, leading and trailing comparisons. The tag-neighbour comparison and the French
 * non-breaking-space rule instead walk the segment's text holder lists directly, and every error
 * carries the severity passed in.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerWhitespace extends BaseErrorChecker implements TransCheckComponent {

    /**
     * Check type attached to every error added here; its type string is also returned as the
     * component name.
     */
    public static final ValidationCheckType s_check = ValidationCheckType.CHECKWHITESPACE;
    /**
     * Configuration keys offered by getPossibleConfigurations, both as booleans that default to
     * false.
     */
    public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.whitespace.skip.uneditedexactmatches";
    public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.whitespace.skip.uneditedcontextmatches";

    protected static final String SPACE_DIFFERENCES_AROUND_TAGS_MESSAGE = Messages
            .getString("TransCheckExplanation.172");
    protected static final String TARGET_DIFFERING_WHITESPACE_AROUND_TAGS_MESSAGE = Messages
            .getString("TransCheckValidator.61");
    protected static final String TARGET_DIFFERING_WHITESPACE_AROUND_TAG_MESSAGE = Messages
            .getString("TransCheckValidator.60");
    protected static final String TARGET_MISSING_WHITESPACE_AT_END_MESSAGE = Messages
            .getString("TransCheckValidator.45");
    protected static final String TARGET_EXTRA_WHITESPACE_AT_END_MESSAGE = Messages.getString("TransCheckValidator.49");
    protected static final String TARGET_MISSING_WHITESPACE_EXPLANATION = Messages
            .getString("TransCheckExplanation.174");
    protected static final String TARGET_MISSING_WHITESPACE_AT_BEGGINING_MESSAGE = Messages
            .getString("TransCheckValidator.46");
    protected static final String TARGET_EXTRA_WHITESPACE_EXPLANATION = Messages.getString("TransCheckExplanation.171");
    protected static final String TARGET_EXTRA_WHITESPACE_AT_BEGGINING_MESSAGE = Messages
            .getString("TransCheckValidator.48");
    protected static final String TARGET_DOUBLE_WHITESPACE_EXPLANATION = Messages.getString("TransCheckExplanation.170");
    protected static final String TARGET_DOUBLE_WHITESPACE_MESSAGE = Messages.getString("TransCheckValidator.47");
    /**
     * Java's default \s covers space, tab, line breaks, form feed and vertical tab but not the
     * non-breaking space U+00A0, so runs of NBSP are not reported as double spaces.
     */
    private static final Pattern s_patternMultipleSpaces = Pattern.compile("\\s{2,}");
    /**
     * Anchored at the start and allowed to match zero characters, so find() succeeds on any
     * string, even an empty one, and the match length is the amount of leading whitespace.
     */
    private static final Pattern s_patternLeadingSpaces = Pattern.compile("^\\s*+");
    /**
     * Zero-or-more and possessive, so find() always succeeds; the first match that reaches the end
     * is the whole trailing run, e.g. length 2 for "a  ".
     */
    private static final Pattern s_patternTrailingSpaces = Pattern.compile("\\s*+$");

    /**
     * Stands for each non-renderable tag in the flattened text, so a tag at either end stops
     * leading or trailing whitespace from being counted past it.
     */
    protected static final String TAG_MASK_STRING = "{tag}";

    @Override
    public String getName() {
        // Returns the type string of s_check, so the component name and the type of its reported
        // errors agree.
        return s_check.type();
    }

    @Override
    public String getDisplayName() {
        return Messages.getString("TransCheckComponent.22");
    }

    @Override
    public String getDescription() {
        return Messages.getString("TransCheckComponentDescription.22");
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        // LinkedHashMap keeps the two options in insertion order, with the exact-match option
        // first.
        LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<>();
        result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                Messages.getString("TransCheckCommonOption.1"), false)); //$NON-NLS-1$
        result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                Messages.getString("TransCheckCommonOption.2"), false)); //$NON-NLS-1$
        return result;
    }

    @Override
    public List<SegmentError> checkSegment(final ValidationResultType severity,
            final XliffSegment segment,
            final TransCheckConfig config) {
        final ArrayList<SegmentError> result = new ArrayList<>();

        // Check if segment is valid for checking
        final boolean skipUneditedExacts = config.isWhitespaceCheckExludeExactMatches();
        final boolean skipUneditedContexts = config.isWhitespaceCheckExludeContextMatches();
        // An empty list, never null, means that no errors were found or that the segment was
        // excluded.
        if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
            return result;
        }
        String sourceTagsMask = getTextWithTagsMask(segment.getSource()
                .getTextHolderIterator());
        // A missing target gives null, and the emptiness test below then returns no errors; it
        // does the same for a target whose flattened text is empty.
        String targetTagsMask = segment.getTarget() != null ? getTextWithTagsMask(segment.getTarget()
                .getTextHolderIterator()) : null;
        if (StringUtils.isEmpty(targetTagsMask)) {
            return result;
        }

        // Reported only when the target has a whitespace run and the source has none anywhere, so
        // any double space in the source suppresses the error even if the runs are in different
        // places.
        if (checkDoublespaces(sourceTagsMask, targetTagsMask)) {
            addError(result, s_check, severity, TARGET_DOUBLE_WHITESPACE_MESSAGE, TARGET_DOUBLE_WHITESPACE_EXPLANATION);
        }

        // Positive means the target has more leading whitespace than the source, negative means
        // less; e.g. source "  Hello" and target " Bonjour" give 1 - 2 = -1, which raises the
        // missing-at-beginning error.
        int leadingSpaceDiff = getLeadingSpaceDifference(sourceTagsMask, targetTagsMask);
        if (leadingSpaceDiff > 0) {
            addError(result, s_check, severity, TARGET_EXTRA_WHITESPACE_AT_BEGGINING_MESSAGE,
                    TARGET_EXTRA_WHITESPACE_EXPLANATION);
        } else if (leadingSpaceDiff < 0) {
            addError(result, s_check, severity, TARGET_MISSING_WHITESPACE_AT_BEGGINING_MESSAGE,
                    TARGET_MISSING_WHITESPACE_EXPLANATION);
        }

        // Same sign rule at the end: source "Save. " and target "Enregistrer." give 0 - 1 = -1,
        // which raises the missing-at-end error.
        int trailingSpaceDiff = getTrailingSpaceDifference(sourceTagsMask, targetTagsMask);
        if (trailingSpaceDiff > 0) {
            addError(result, s_check, severity, TARGET_EXTRA_WHITESPACE_AT_END_MESSAGE,
                    TARGET_EXTRA_WHITESPACE_EXPLANATION);
        } else if (trailingSpaceDiff < 0) {
            addError(result, s_check, severity, TARGET_MISSING_WHITESPACE_AT_END_MESSAGE,
                    TARGET_MISSING_WHITESPACE_EXPLANATION);
        }

        // Gets null or an empty list when nothing differs, and isNotEmpty treats both the same
        // way; one ID picks the singular message and several pick the plural one, with the IDs
        // joined by commas into its placeholder.
        List<String> tagIDs = hasSpaceAroundTagDifference(segment);
        if (CollectionUtils.isNotEmpty(tagIDs)) {
            String msg = tagIDs.size() == 1 ? TARGET_DIFFERING_WHITESPACE_AROUND_TAG_MESSAGE
                    : TARGET_DIFFERING_WHITESPACE_AROUND_TAGS_MESSAGE;
            addError(result, s_check, severity, String.format(msg, StringUtils.join(tagIDs, ",")),
                    SPACE_DIFFERENCES_AROUND_TAGS_MESSAGE);
        }

        if (isMissingFrenchNbsp(segment)) {
            // Canadian French gets its own message because isMissingFrenchNbsp tests a narrower
            // set of punctuation for that locale.
            String msg = Locale.CANADA_FRENCH.equals(segment.getTargetLocale()) ? Messages
                    .getString("TransCheckValidator.63") : Messages.getString("TransCheckValidator.62");
            addError(result, s_check, severity, msg, Messages.getString("TransCheckExplanation.173"));
        }

        return result;
    }

    /**
     * Compares only whether runs are present, not how many there are or where they sit.
     */
    private boolean checkDoublespaces(final String source, final String target) {
        final Matcher sourceSpaces = s_patternMultipleSpaces.matcher(source);
        final Matcher targetSpaces = s_patternMultipleSpaces.matcher(target);
        if (targetSpaces.find() && !sourceSpaces.find()) {
            return true;
        }
        return false;
    }

    /**
     * With s_patternLeadingSpaces both finds succeed, so the result is the target match length
     * minus the source match length; it compares lengths only, so a leading tab counts the same as
     * a leading space.
     */
    private int getLeadingSpaceDifference(String source, String target) {
        final Matcher sourceSpaces = s_patternLeadingSpaces.matcher(source);
        final Matcher targetSpaces = s_patternLeadingSpaces.matcher(target);
        boolean foundSrc = sourceSpaces.find();
        boolean foundTrg = targetSpaces.find();
        if (foundSrc != foundTrg) {
            if (foundSrc) {
                return -(sourceSpaces.end() - sourceSpaces.start());
            }
            else {
                return (targetSpaces.end() - targetSpaces.start());
            }
        }
        if (foundSrc && foundTrg) {
            String spaceSrc = sourceSpaces.group();
            String spaceTrg = targetSpaces.group();
            return spaceTrg.length() - spaceSrc.length();
        }
        return 0;
    }

    /**
     * Mirrors getLeadingSpaceDifference for the trailing run, comparing lengths only.
     */
    private int getTrailingSpaceDifference(String source, String target) {

        final Matcher sourceSpaces = s_patternTrailingSpaces.matcher(source);
        final Matcher targetSpaces = s_patternTrailingSpaces.matcher(target);
        boolean foundSrc = sourceSpaces.find();
        boolean foundTrg = targetSpaces.find();
        if (foundSrc != foundTrg) {
            if (foundSrc) {
                return -(sourceSpaces.end() - sourceSpaces.start());
            }
            else {
                return (targetSpaces.end() - targetSpaces.start());
            }
        }
        if (foundSrc && foundTrg) {
            String spaceSrc = sourceSpaces.group();
            String spaceTrg = targetSpaces.group();
            return spaceTrg.length() - spaceSrc.length();
        }
        return 0;
    }

    /**
     * Test matched <tag>s for space differences around them when compared with
     * their source counterpart.
     *
     * @param segment data object representing segment, target and
     *        source
     * @return list of tag IDs having space difference(s) around them
     */
    private List<String> hasSpaceAroundTagDifference(final XliffSegment segment) {
        final XliffSource source = segment.getSource();
        final XliffTarget target = segment.getTarget();
        final Locale srcLocale = segment.getSourceLocale();
        final Locale trgLocale = segment.getTargetLocale();

        // Can't check if no target or if either locale is a far east or Thai one
        if (target == null || trgLocale == null) {
            return null;
        }
        if (srcLocale.isFarEast() || srcLocale.isThai() || trgLocale.isFarEast() || trgLocale.isThai()) {
            return null;
        }

        // A TreeSet removes duplicate IDs and sorts them as strings, so the message lists IDs such
        // as "10,2" in that order.
        TreeSet<String> result = new TreeSet<>();
        List<TextHolder> srcContent = XliffUtils.getContentAsList(source);
        List<TextHolder> trgContent = XliffUtils.getContentAsList(target);
        int max = trgContent.size();
        for (int i = 0; i < max; i++) {
            TextHolder holder = trgContent.get(i);
            if (holder instanceof TypedPlaceable) {
                final TypedPlaceable trgTag = (TypedPlaceable) holder;
                TypedPlaceable srcTag;
                // Target tags with no source tag of the same index are not compared.
                if ((srcTag = getTagById(srcContent, trgTag)) != null) {

                    // Only a text holder directly next to the tag counts; a neighbouring tag or
                    // the edge of the content gives null, and that side is then not compared.
                    TextHolder srcTextBefore = getTextBefore(srcContent, srcTag);
                    TextHolder srcTextAfter = getTextAfter(srcContent, srcTag);

                    TextHolder trgTextBefore = getTextBefore(trgContent, trgTag);
                    TextHolder trgTextAfter = getTextAfter(trgContent, trgTag);

                    // Tests whether the last character before the tag is whitespace in each
                    // language; e.g. source "Click <b>" and target "Cliquez<b>" differ, so the tag
                    // index is recorded.
                    if (srcTextBefore != null && trgTextBefore != null) {
                        final String srcText = srcTextBefore.getText();
                        final String trgText = trgTextBefore.getText();
                        final char lastSrcCh = srcText.charAt(srcText.length() - 1);
                        final char lastTrgCh = trgText.charAt(trgText.length() - 1);
                        final boolean lastSrcIsSpace = Character.isWhitespace(lastSrcCh);
                        final boolean lastTrgIsSpace = Character.isWhitespace(lastTrgCh);
                        if (lastSrcIsSpace != lastTrgIsSpace) {
                            result.add(trgTag.getIndex());
                            // The after-side test is skipped once the tag is recorded, because one
                            // difference is enough to list it.
                            continue;
                        }
                    }
                    // The same test is applied to the first character after the tag.
                    if (srcTextAfter != null && trgTextAfter != null) {
                        final String srcText = srcTextAfter.getText();
                        final String trgText = trgTextAfter.getText();
                        final char firstSrcCh = srcText.charAt(0);
                        final char firstTrgCh = trgText.charAt(0);
                        final boolean firstSrcIsSpace = Character.isWhitespace(firstSrcCh);
                        final boolean firstTrgIsSpace = Character.isWhitespace(firstTrgCh);
                        if (firstSrcIsSpace != firstTrgIsSpace) {
                            result.add(trgTag.getIndex());
                        }
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Returns true on the first mark found without a U+00A0 beside it, so a single error covers
     * the whole segment.
     */
    private boolean isMissingFrenchNbsp(final XliffSegment segment) {
        final XliffTarget target = segment.getTarget();
        final Locale trgLocale = segment.getTargetLocale();

        // Can only check if target exists and it is French
        if (target == null || trgLocale == null || !trgLocale.isFrench()) {
            return false;
        }

        char[] punct;
        // CA-F ;
        // all others ; : ? !
        if (Locale.CANADA_FRENCH.equals(trgLocale)) {
            punct = new char[] { ';' };
        }
        else {
            punct = new char[] { ';', ':', '?', '!' };
        }

        // Each text holder is scanned on its own, so a mark that is the first character of a
        // holder, such as one right after a tag, has no preceding character to test.
        List<TextHolder> trgContent = XliffUtils.getContentAsList(target);
        int max = trgContent.size();
        for (int i = 0; i < max; i++) {
            TextHolder holder = trgContent.get(i);
            if (holder instanceof TypedPlaceable) {
                continue;
            }
            String text = holder.getText();
            int maxj = text.length();
            for (int j = 0; j < maxj; j++) {
                // Any punctuation preceded either by a regular space or no space
                char ch = text.charAt(j);
                if (ArrayUtils.contains(punct, ch) && j > 0) {
                    if (text.charAt(j - 1) != '\u00A0') {
                        return true;
                    }
                }
                // Any opening quotation mark followed either by a regular space or no space
                else if (ch == '\u00AB' && j < maxj - 1) {
                    // The j < maxj - 1 guard skips a « that ends the holder, so the lookahead
                    // never reads past the text.
                    if (text.charAt(j + 1) != '\u00A0') {
                        return true;
                    }
                }
                // Any closing quotation mark preceeded either by a regular space or no space
                else if (ch == '\u00BB' && j > 0 && text.charAt(j - 1) != '\u00A0') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search that returns the first placeable whose index equals the given tag's index, or
     * null if there is none.
     */
    private TypedPlaceable getTagById(final List<TextHolder> holders, final TypedPlaceable tag) {
        int max = holders.size();
        for (int i = 0; i < max; i++) {
            TextHolder holder = holders.get(i);
            TypedPlaceable temp;
            if (holder instanceof TypedPlaceable && (temp = (TypedPlaceable) holder).getIndex()
                    .equals(tag.getIndex())) {
                return temp;
            }
        }
        return null;
    }

    private TextHolder getTextBefore(final List<TextHolder> holders, final TypedPlaceable tag) {
        // indexOf finds the first element equal to the tag, so the neighbour is taken relative to
        // that occurrence.
        int index = holders.indexOf(tag);
        if (index > 0) {
            TextHolder before = holders.get(index - 1);
            if (!(before instanceof TypedPlaceable)) {
                return before;
            }
        }
        return null;
    }

    private TextHolder getTextAfter(final List<TextHolder> holders, final TypedPlaceable tag) {
        int index = holders.indexOf(tag);
        // Guards the last position so that index + 1 stays inside the list.
        if (index < holders.size() - 1) {
            TextHolder after = holders.get(index + 1);
            if (!(after instanceof TypedPlaceable)) {
                return after;
            }
        }
        return null;
    }

    /**
     * Renderable formatting tags are dropped so that the whitespace on both sides of them joins
     * up, every other tag becomes TAG_MASK_STRING, and text holders are appended as they are.
     */
    private String getTextWithTagsMask(final AbstractXliffContent.TextHolderIterator iterator) {
        StringBuilder result = new StringBuilder();
        TypedPlaceable tag;
        for (TextHolder obj : iterator) {
            if (obj instanceof TypedPlaceable) {
                tag = (TypedPlaceable) obj;
                if (!XliffUtils.isRenderableFormattingTag(tag)) {
                    result.append(TAG_MASK_STRING);
                }
            }
            else {
                result.append(obj.getText());
            }
        }
        return result.toString();
    }
}
