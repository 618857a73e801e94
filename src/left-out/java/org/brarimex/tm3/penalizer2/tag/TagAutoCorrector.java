/*
 * Repairs the inline tags of a translation-memory match so they fit the query segment, or strips
 * them, and lowers the match score by a tag penalty. A caller first passes the query through
 * setQueryTags, which parses it and gives its tags to the TagPenalizer, then calls correctTags for
 * each match. correctTags parses the match source and target, and only when tags differ does it go
 * through check, findCorrectionRule and applyCorrectionRule; every path ends in setTagPenalty. The
 * current match and the latest correction executor live in fields that each call overwrites, so
 * one instance works on one match at a time.
 */
package org.brarimex.tm3.penalizer2.tag;

import com.ibm.icu.lang.UCharacter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.parser.TagParser;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.model.TagResult;
import org.brarimex.tm3.penalizer2.parser.util.XmlSpecialCharsChecker;
import org.brarimex.tm3.penalizer2.tag.correction.TagCorrectionExecutor;
import org.brarimex.tm3.penalizer2.tag.correction.applier.CorrectionRuleMapper;
import org.brarimex.tm3.penalizer2.tag.correction.applier.ICorrectionRuleApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.NonLettersApplier;
import org.brarimex.tm3.penalizer2.tag.correction.finder.ICorrectionRuleFinder;
import org.brarimex.tm3.penalizer2.tag.correction.finder.impl.CorrectionRuleFinderImpl;
import org.brarimex.tm3.penalizer2.tag.validator.TagIdRidValidator;

public class TagAutoCorrector {

    private static final Log LOG = LogFactory.getLog(TagAutoCorrector.class);

    /**
     * Returns null instead of an instance when there is no configuration, no auto-corrector
     * section, or tag correction is turned off, so callers must check for null.
     */
    public static TagAutoCorrector getInstance(PenalizerConfiguration conf) {
        if (conf == null || conf.getAutoCorrectorConfig() == null || !conf.getAutoCorrectorConfig().isCorrectTags()) {
            return null;
        }
        return new TagAutoCorrector(conf);
    }

    private AutoCorrectorConfiguration _correctorConfiguration;

    private Match _match;

    private PenalizerConfiguration _penalizerConfiguration;

    private String _queryContent;

    /**
     * Starts as an empty result so getQueryTags returns a value even before setQueryTags runs.
     */
    private TagResult _queryTags = new TagResult();

    private ICorrectionRuleFinder _ruleFinder;

    private TagCorrectionExecutor _tagCorrectionExecutor;

    private TagParser _tagParser = TagParser.getInstance();

    private TagPenalizer _tagPenalizer;

    private XmlSpecialCharsChecker _xmlSpecialCharsChecker;

    private TagAutoCorrector(PenalizerConfiguration conf) {
        _penalizerConfiguration = conf;
        _correctorConfiguration = conf.getAutoCorrectorConfig();
        _tagPenalizer = TagPenalizer.getInstance(conf.getTagMaxValue(), conf.getTagMinValue(), conf.getTagValue());
        _ruleFinder = new CorrectionRuleFinderImpl();
        _xmlSpecialCharsChecker = new XmlSpecialCharsChecker();
    }

    /**
     * Source tags that differ from the query's send the match to correct. When they are the same,
     * the ids and rids of the target tags are still compared with the query's unless
     * shouldPerformValidation says no. Only when both checks pass is a zero penalty recorded
     * without touching the content. The same Match object is returned, changed in place.
     */
    public Match correctTags(Match match) {
        _match = match;
        TagResult matchSourceTags = getTagParser().tag(match.getXliffSourceContent());
        TagResult matchTargetTags = getTagParser().tag(match.getXliffTargetContent());
        if (!getTagPenalizer().areTagsSame(matchSourceTags.getTags())) {
            correct(matchSourceTags, matchTargetTags);
        } else if (shouldPerformValidation() &&
                !TagIdRidValidator.checkIsIdsAndRidsSame(getQueryTags().getTags(), matchTargetTags.getTags())) {
            correct(matchSourceTags, matchTargetTags);
        } else {
            LOG.info(String.format("Tags are same. Document segment: %s Match segment: %s", getQueryContent(),
                    match.getSourceList().toString()));
            setTagPenalty(0, matchSourceTags.getTags());
        }

        return _match;
    }

    /**
     * Must run before correctTags: it sets the query text used by logging and correctionSuccess,
     * and the search tags that areTagsSame compares against.
     */
    public void setQueryTags(String queryString) {
        _queryContent = queryString;
        _queryTags = getTagParser().tag(queryString);
        _tagPenalizer.setSearchTags(_queryTags.getTags());
    }

    private void applyCorrectionRule(int correctionRule, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        int penalty = 0;
        // The last argument is true when exactly one of the two locales is far-east, as decided by
        // isDifferentLocaleArea.
        _tagCorrectionExecutor = TagCorrectionExecutor.getInstance(getMatch().getXliffSourceContent(),
                getMatch().getXliffTargetContent(),
                isDifferentLocaleArea(getMatch().getSourceLocale(), getMatch().getTargetLocale()));
        // Copy of the target tags as they stood before the executor is called; the fallback
        // removal after a failed rule uses this copy, not matchTargetTags.
        List<Tag> oldTargetTags = new ArrayList<Tag>(matchTargetTags);
        // A negative rule means the finder found none; tags are then removed, and removal is
        // forced when the target tags fail validation, even if configuration does not ask for it.
        if (correctionRule < 0) {
            boolean areTagsValid = getTagCorrectionExecutor().validateTags(matchTargetTags);
            penalty = removeTagsFromTarget(getMatch().getXliffSourceContent(), getMatch().getXliffTargetContent(),
                    matchSourceTags, matchTargetTags, !areTagsValid);
        } else {
            boolean areTagsValid = getTagCorrectionExecutor()
                    .applyCorrectionRule(correctionRule, getQueryTags().getTags(), matchSourceTags, matchTargetTags);
            if (areTagsValid) {
                LOG.info(String.format(
                        "Correction tags success. Source after correction: %s Target before correction: %s Target after correction: %s ",
                        getTagCorrectionExecutor().getCorrectedSource(), getMatch().getTargetList().toString(),
                        getTagCorrectionExecutor().getCorrectedTarget()));
            }
            // A corrected pair is kept when the executor reports valid tags and either the match
            // scored below 100 or the corrected source has as many letters and digits as the
            // query. For example, a 100 match whose corrected source counts 5 against the query's
            // 6 falls back to removal, while the same at score 99 is kept with penalty 0.
            if (areTagsValid && (_match.getScore() < 100 || correctionSuccess(
                    getTagCorrectionExecutor().getCorrectedSource()))) {
                getMatch().setXliffSource(getTagCorrectionExecutor().getCorrectedSource());
                getMatch().setXliffTarget(getTagCorrectionExecutor().getCorrectedTarget());
                getMatch().getAutoCorrectionTypes().add(XliffTargetReplacement.TAG);
            } else {
                penalty = removeTagsFromTarget(getMatch().getXliffSourceContent(), getMatch().getXliffTargetContent(),
                        matchSourceTags, oldTargetTags, !areTagsValid);
            }
        }
        setTagPenalty(penalty, matchSourceTags);
    }

    /**
     * Returns false when neither the query nor the match source contains a letter, after rewriting
     * the match with NonLettersApplier and marking it as a tag correction; the caller then records
     * a zero penalty and skips rule finding. Returns true otherwise.
     */
    private boolean check(TagResult matchSource, TagResult matchTarget) {
        if (!getQueryTags().isLetterExists() && !matchSource.isLetterExists()) {

            NonLettersApplier applier = new NonLettersApplier();

            applier.setQuerySource(getQueryContent());
            applier.apply(getMatch().getXliffSourceContent(), getMatch().getXliffTargetContent(),
                    getQueryTags().getTags(), matchSource.getTags(), matchTarget.getTags());
            getMatch().setXliffSource(applier.getCorrectedSource());
            getMatch().setXliffTarget(applier.getCorrectedTarget());
            getMatch().getAutoCorrectionTypes().add(XliffTargetReplacement.TAG);

            return false;
        }
        return true;
    }

    private void correct(TagResult matchSourceTags, TagResult matchTargetTags) {

        LOG.info(String.format(
                "Tags are not same. Document segment: %s Match source segment: %s Match target segment: %s",
                getQueryContent(), getMatch().getSourceList().toString(), getMatch().getTargetList().toString()));
        if (check(matchSourceTags, matchTargetTags)) {
            int correctionRule = findCorrectionRule(matchSourceTags.getTags(), matchTargetTags.getTags());
            applyCorrectionRule(correctionRule, matchSourceTags.getTags(), matchTargetTags.getTags());
        } else {
            setTagPenalty(0, matchSourceTags.getTags());
        }
    }

    /**
     * Only the counts of letters and digits are compared, not the characters themselves. Entities
     * are skipped, so "a &amp; b" counts 2.
     */
    private boolean correctionSuccess(String correctSource) {
        StringBuilder queryBuilder = getWithoutWs(getQueryContent());
        StringBuilder matchBuilder = getWithoutWs(correctSource);
        return queryBuilder.length() == matchBuilder.length() ? true : false;
    }

    /**
     * Passes both tag-count flags from configuration to the finder and unwraps the result to its
     * int value; a negative value sends applyCorrectionRule to the removal path.
     */
    private int findCorrectionRule(List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        boolean correctWhenSameNumberOfTags = getCorrectorConfiguration().isCorrectWhenSameNumberOfTags();
        boolean correctWhenDifferentNumberOfTags = getCorrectorConfiguration().isCorrectWhenDifferentNumberOfTags();
        int correctionRule =
                getRuleFinder().findCorrectionRule(getQueryTags().getTags(), matchSourceTags, matchTargetTags,
                        correctWhenSameNumberOfTags, correctWhenDifferentNumberOfTags).getValue();
        return correctionRule;
    }

    private AutoCorrectorConfiguration getCorrectorConfiguration() {
        return _correctorConfiguration;
    }

    private Match getMatch() {
        return _match;
    }

    private PenalizerConfiguration getPenalizerConfiguration() {
        return _penalizerConfiguration;
    }

    private String getQueryContent() {
        return _queryContent;
    }

    private TagResult getQueryTags() {
        return _queryTags;
    }

    private ICorrectionRuleFinder getRuleFinder() {
        return _ruleFinder;
    }

    private TagCorrectionExecutor getTagCorrectionExecutor() {
        return _tagCorrectionExecutor;
    }

    private TagParser getTagParser() {
        return _tagParser;
    }

    private TagPenalizer getTagPenalizer() {
        return _tagPenalizer;
    }

    /**
     * Keeps only chars that UCharacter reports as letters or digits, so whitespace and punctuation
     * are dropped; correctionSuccess uses only the length of the result.
     */
    private StringBuilder getWithoutWs(String content) {

        StringBuilder builder = new StringBuilder();
        char[] chars = content.toCharArray();

        for (int i = 0; i < chars.length; ++i) {

            // skip XML entities such as &amp; so their letters are not counted
            if (getXmlSpecialCharsChecker().isAmp(chars[i])) {
                // processForward starts just after the '&'; when it recognises an entity,
                // getCurrentPosition is the index after its ';'.
                if (getXmlSpecialCharsChecker().processForward(chars, i + 1)) {

                    // Moves i onto the ';' so the letter test below rejects it and the loop's ++i
                    // resumes after the entity. For "a&amp;b", at i=1 the checker reports 6, i
                    // becomes 5, and the next char read is 'b'.
                    i = getXmlSpecialCharsChecker().getCurrentPosition() - 1;

                    if (i >= chars.length) {
                        break;
                    }
                }
            }

            if (UCharacter.isLetter(chars[i]) || UCharacter.isDigit(chars[i])) {
                builder.append(chars[i]);
            }

        }

        return builder;
    }

    private XmlSpecialCharsChecker getXmlSpecialCharsChecker() {
        return _xmlSpecialCharsChecker;
    }

    /**
     * True only when exactly one side is far-east; a null locale on either side gives false.
     */
    private boolean isDifferentLocaleArea(Locale sourceLocale, Locale targetLocale) {
        if (Objects.isNull(sourceLocale) || Objects.isNull(targetLocale)) {
            return false;
        }

        return (sourceLocale.isFarEast() && !targetLocale.isFarEast()) ||
                (!sourceLocale.isFarEast() && targetLocale.isFarEast());
    }

    /**
     * Content is rewritten only when configuration asks to remove tags from the TM target or
     * forceRemoving is set, yet the penalty is computed and returned either way. It comes from
     * computePenalty on an empty tag list and is cut to an int by intValue, dropping any fraction.
     */
    private int removeTagsFromTarget(String source, String target, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags, boolean forceRemoving) {
        if (getCorrectorConfiguration().isRemoveTagsFromTmTarget() || forceRemoving) {
            ICorrectionRuleApplier correctionRuleApplier = new CorrectionRuleMapper().getRemoveTagsApplier();
            correctionRuleApplier
                    .apply(source, target, getQueryTags().getTags(), matchSourceTags, matchTargetTags);
            getMatch().setXliffSource(correctionRuleApplier.getCorrectedSource());
            getMatch().setXliffTarget(correctionRuleApplier.getCorrectedTarget());
        }
        int penalty = Double.valueOf(getTagPenalizer().computePenalty(new ArrayList<Tag>())).intValue();
        LOG.info(String.format("Correction tags doesn't success. Tag penalty: %s", penalty));
        return penalty;
    }

    /**
     * A positive penalty records how many tags differ: all query tags when removal from the target
     * is configured, otherwise the penalizer's count against the match source tags. A zero penalty
     * records 0.
     */
    private void setTagPenalty(int valuePenalty, List<Tag> matchSourceTags) {
        int tagDiff = 0;
        if (valuePenalty > 0) {
            if (getCorrectorConfiguration().isRemoveTagsFromTmTarget()) {
                tagDiff = getQueryTags().getTags().size();

            } else {
                tagDiff = getTagPenalizer().getNumberOfDifferentTags(matchSourceTags);
            }
        }

        MatchEvaluation.DetailedPenalty tagPenaltyInfo = new MatchEvaluation.DetailedPenalty(Double.valueOf(valuePenalty),
                getPenalizerConfiguration().getTagMinValue(), getPenalizerConfiguration().getTagMaxValue(), tagDiff);
        getMatch().getEvaluation().setTagPenalty(tagPenaltyInfo);
        // The match score is read here before the next line changes it, so the evaluation and the
        // match both get the same result. For score 95 and penalty 10 both become 85; for score 5
        // both are clamped to 0.
        getMatch().getEvaluation().setScore(Math.max(0, getMatch().getScore() - valuePenalty));
        getMatch().setScore(Math.max(0, getMatch().getScore() - valuePenalty));
    }

    /**
     * Returns false only when both correctWhenSameNumberOfTags and skipTargetDiff are set;
     * matching source tags alone then end with a zero penalty, and target ids and rids go
     * unchecked.
     */
    private boolean shouldPerformValidation() {
        if (getCorrectorConfiguration().isCorrectWhenSameNumberOfTags() &&
                getCorrectorConfiguration().isSkipTargetDiff()) {
            return false;
        }
        return true;
    }

}
