/*
 * Repairs or strips inline tags in a translation-memory match so they fit the document segment's
 * tags, and lowers the match score by a tag penalty. setQueryTags must be called first: it parses
 * the document segment and hands its tags to the TagPenalizer. correctTags then parses the match
 * source and target. When tags already agree it records a zero penalty. Otherwise it handles
 * letterless segments, looks up a correction rule, applies it through a TagCorrectionExecutor, and
 * falls back to tag removal when no rule fits or the rule fails. The current match is kept in a
 * field and changed in place, so an instance serves one correction at a time.
 */
package org.brarimex.tm3.penalizer2.tag;

import com.ibm.icu.lang.UCharacter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
   * Returns null unless an auto-corrector configuration exists and enables tag correction, so
   * callers must check the result.
   */
  public static TagAutoCorrector getInstance(
              PenalizerConfiguration conf) {

    if (conf == null || conf.getAutoCorrectorConfig() == null ||
      !conf.getAutoCorrectorConfig().isCorrectTags()) {
      return null;
    }

    return new TagAutoCorrector(conf);
  }

  private XmlSpecialCharsChecker _checker;
  private ICorrectionRuleFinder _correctionRuleFinder;
  private AutoCorrectorConfiguration _correctorConfiguration;
  /**
   * Set at the start of each correctTags call and read by every helper. The Match returned is this
   * same object, changed in place.
   */
  private Match _match;
  private PenalizerConfiguration _penalizerConfiguration;
  /**
   * Null until setQueryTags runs, and correctionSuccess needs it to be non-null.
   */
  private String _queryContent;
  /**
   * Empty until setQueryTags replaces it, so checks made before that see no query tags.
   */
  private TagResult _queryTags = new TagResult();
  private CorrectionRuleMapper _ruleMapper;
  private TagCorrectionExecutor _tagCorrectionExecutor;
  private TagParser _tagParser = TagParser.getInstance();
  private TagPenalizer _tagPenalizer;

  private TagAutoCorrector(PenalizerConfiguration conf) {
    _penalizerConfiguration = conf;
    _correctorConfiguration = conf.getAutoCorrectorConfig();
    _tagPenalizer = TagPenalizer.getInstance(
        conf.getTagMaxValue(), conf.getTagMinValue(), conf.getTagValue());
    _correctionRuleFinder = new CorrectionRuleFinderImpl();
    _checker = new XmlSpecialCharsChecker();
    _ruleMapper = new CorrectionRuleMapper();
  }

  public Match correctTags(Match match) {

    _match = match;

    TagResult matchSourceTags = _tagParser.tag(
        match.getXliffSourceContent());

    TagResult matchTargetTags = _tagParser.tag(
        match.getXliffTargetContent());

    // Both conditions are needed for the shortcut. The match source tags must equal the search
    // tags held by the TagPenalizer, and the query tags and match target tags must share ids and
    // rids. Otherwise correct chooses between repair and removal.
    if (_tagPenalizer.areTagsSame(matchSourceTags.getTags()) &&
      TagIdRidValidator.checkIsIdsAndRidsSame(_queryTags.getTags(), matchTargetTags.getTags())) {

      LOG.info(String.format(
          "Tags are same. Document segment: %s Match segment: %s",
          _queryContent, match.getSourceList().toString()));

      // if the tags are same do not process any corrections, tag penalty is zero
      setTagPenalty(0, matchSourceTags.getTags());
    } else {
      correct(matchSourceTags, matchTargetTags);
    }

    return _match;
  }

  public void setQueryTags(String queryString) {
    _queryContent = queryString;
    _queryTags = _tagParser.tag(queryString);
    _tagPenalizer.setSearchTags(_queryTags.getTags());
  }

  /**
   * A new executor is made on each call from the match's current source, target and target locale.
   * On the repair path the penalty stays 0 and the corrected texts replace the match's own. On
   * every other path removeTagsFromTarget supplies the penalty, and setTagPenalty runs last on
   * every path.
   */
  private void applyCorrectionRule(int correctionRule,
                                   List<Tag> matchSourceTags,
                                   List<Tag> matchTargetTags) {
    int penalty = 0;
    _tagCorrectionExecutor = TagCorrectionExecutor.getInstance(
        _match.getXliffSourceContent(), _match.getXliffTargetContent(),
        _match.getTargetLocale());

    // Copied before the executor receives the list, so the fallback removal works from the tags as
    // parsed, whatever the executor does to matchTargetTags.
    List<Tag> oldTargetTags = new ArrayList<>(matchTargetTags);

    /** a negative {correctionRule} means that no
     *  correction rule was found */
    if (correctionRule < 0) {
      // With no rule, invalid target tags force removal. Valid ones are removed only if the
      // configuration asks for it.
      boolean areTagsValid = _tagCorrectionExecutor.validateTags(matchTargetTags);
      penalty = removeTagsFromTarget(
          _match.getXliffSourceContent(), _match.getXliffTargetContent(),
          matchSourceTags, matchTargetTags, !areTagsValid);
    } else {
      boolean areTagsValid = _tagCorrectionExecutor.applyCorrectionRule(
          correctionRule, _queryTags.getTags(),
          matchSourceTags, matchTargetTags);

      if (areTagsValid) {
        LOG.info(String.format(
            "Correction tags success. Source after correction: %s Target before correction: %s Target after correction: %s ",
            _tagCorrectionExecutor.getCorrectedSource(),
            _match.getTargetList().toString(),
            _tagCorrectionExecutor.getCorrectedTarget()));
      }

      // A valid result is still rejected when the corrected source's letter and digit count
      // differs from the query's. Removal is then not forced, because the tags were valid.
      if (areTagsValid &&
        correctionSuccess(_tagCorrectionExecutor.getCorrectedSource())) {

        _match.setXliffSource(_tagCorrectionExecutor.getCorrectedSource());
        _match.setXliffTarget(_tagCorrectionExecutor.getCorrectedTarget());
        _match.getAutoCorrectionTypes().add(XliffTargetReplacement.TAG);
      } else {
        penalty = removeTagsFromTarget(
            _match.getXliffSourceContent(), _match.getXliffTargetContent(),
            matchSourceTags, oldTargetTags, !areTagsValid);
      }
    }

    setTagPenalty(penalty, matchSourceTags);
  }

  /**
   * Returns false when the letterless case has been fully handled here, and true when the caller
   * should go on to find a rule. The NonLettersApplier runs only when the query, the match source
   * and the match target all lack letters.
   */
  private boolean check(TagResult matchSource, TagResult matchTarget) {
    /** Case when only non-letters characters in
     *  query source and in matches source and target */
    if (!_queryTags.isLetterExists() &&
      !matchSource.isLetterExists() &&
      !matchTarget.isLetterExists()) {
      NonLettersApplier applier = new NonLettersApplier();
      applier.setQuerySource(_queryContent);
      applier.apply(
          _match.getXliffSourceContent(), _match.getXliffTargetContent(),
          _queryTags.getTags(), matchSource.getTags(), matchTarget.getTags());
      _match.setXliffSource(applier.getCorrectedSource());
      _match.setXliffTarget(applier.getCorrectedTarget());
      _match.getAutoCorrectionTypes().add(XliffTargetReplacement.TAG);
      return false;
    } else {
      return true;
    }
  }

  private void correct(TagResult matchSourceTags, TagResult matchTargetTags) {
    LOG.info(String.format(
        "Tags are not same. Document segment: %s Match source segment: %s Match target segment: %s",
        _queryContent, _match.getSourceList().toString(),
        _match.getTargetList().toString()));

    if (check(matchSourceTags, matchTargetTags)) {
      int correctionRule = findCorrectionRule(
          matchSourceTags.getTags(),
          matchTargetTags.getTags());

      applyCorrectionRule(correctionRule,
          matchSourceTags.getTags(), matchTargetTags.getTags());
    } else {
      // no tag penalty
      setTagPenalty(0, matchSourceTags.getTags());
    }
  }

  /**
   * Only letters and digits are counted, with entities skipped. So "a &amp; b" and "a&b" both
   * count 2.
   */
  private boolean correctionSuccess(String correctSource) {
    // Only the lengths are compared, not the characters, so a query "ab" and a corrected source
    // "cd" still count as a success.
    StringBuilder queryBuilder = getWithoutWs(_queryContent);
    StringBuilder matchBuilder = getWithoutWs(correctSource);
    return queryBuilder.length() == matchBuilder.length();
  }

  private int findCorrectionRule(List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
    // Both flags come from the configuration and go to the finder. The rule's int value is
    // negative when no rule fits, and applyCorrectionRule treats that as the validate-and-remove
    // path.
    boolean correctWhenSameNumberOfTags = _correctorConfiguration.isCorrectWhenSameNumberOfTags();

    boolean correctWhenDifferentNumberOfTags = _correctorConfiguration.isCorrectWhenDifferentNumberOfTags();

    return _correctionRuleFinder.findCorrectionRule(_queryTags.getTags(),
        matchSourceTags, matchTargetTags, correctWhenSameNumberOfTags, correctWhenDifferentNumberOfTags)
        .getValue();
  }

  /**
   * content must not be null. After an entity, i is set to the entity's ';', which the loop's i++
   * then passes. Example: "x&amp;1" keeps "x1".
   */
  private StringBuilder getWithoutWs(String content) {
    // Keeps only what ICU classes as letters or digits, so punctuation is dropped along with
    // whitespace.
    StringBuilder builder = new StringBuilder();
    char[] chars = content.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      // skip XML entities such as &amp;
      if (_checker.isAmp(chars[i]) &&
        _checker.processForward(chars, i + 1)) {
        i = _checker.getCurrentPosition() - 1;
        if (i >= chars.length) {
          return builder;
        }
      }

      if (UCharacter.isLetter(chars[i]) || UCharacter.isDigit(chars[i])) {
        builder.append(chars[i]);
      }
    }

    return builder;
  }

  /**
   * Removal happens when the configuration asks for it or forceRemoving is set, and it rewrites
   * the match's source and target from the remove-tags applier. The penalty is computed either
   * way, from the TagPenalizer given an empty tag list, then truncated to int; the failure message
   * is logged on every call.
   */
  private int removeTagsFromTarget(String source, String target,
                                   List<Tag> matchSourceTags,
                                   List<Tag> matchTargetTags,
                                   boolean forceRemoving) {
    if (_correctorConfiguration.isRemoveTagsFromTmTarget() ||
      forceRemoving) {
      ICorrectionRuleApplier correctionRuleApplier = _ruleMapper.getRemoveTagsApplier();
      correctionRuleApplier.apply(
          source, target,
          _queryTags.getTags(), matchSourceTags, matchTargetTags);

      _match.setXliffSource(correctionRuleApplier.getCorrectedSource());
      _match.setXliffTarget(correctionRuleApplier.getCorrectedTarget());
    }

    int penalty = Double.valueOf(_tagPenalizer.computePenalty(new ArrayList<>())).intValue();

    LOG.info(String.format(
        "Correction tags doesn't success. Tag penalty: %s", penalty));

    return penalty;
  }

  private void setTagPenalty(int valuePenalty, List<Tag> matchSourceTags) {
    /** Set the difference between the search tags
     *  and non-repeating tags in match */
    int tagDiff = 0;

    // tagDiff stays 0 for a zero penalty. Otherwise it is the number of query tags when the
    // configuration removes tags from targets, or else the TagPenalizer's count of differing match
    // source tags.
    if (valuePenalty > 0) {
      if (_correctorConfiguration.isRemoveTagsFromTmTarget()) {
        tagDiff = _queryTags.getTags().size();
      } else {
        tagDiff = _tagPenalizer.getNumberOfDifferentTags(matchSourceTags);
      }
    }

    MatchEvaluation.DetailedPenalty tagPenaltyInfo = new MatchEvaluation.DetailedPenalty(valuePenalty,
        _penalizerConfiguration.getTagMinValue(), _penalizerConfiguration.getTagMaxValue(), tagDiff);
    _match.getEvaluation().setTagPenalty(tagPenaltyInfo);
    // The evaluation score is set before the match score, so both subtract from the old score;
    // swapping the two lines would subtract the penalty twice for the evaluation. Example: score
    // 90 with penalty 5 gives 85 for both, and score 3 with penalty 5 is clamped to 0.
    _match.getEvaluation().setScore(Math.max(0, _match.getScore() - valuePenalty));
    _match.setScore(Math.max(0, _match.getScore() - valuePenalty));
  }
}
