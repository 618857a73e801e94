/*
 * Holds a source and target pair that correction rules rewrite step by step. Each
 * applyCorrectionRule call hands the current strings to the applier for that code and then adopts
 * the applier's output as the new current pair, so rules chain in call order. After a rule runs,
 * the resulting target tags are checked by TagIdRidValidator. A negative code skips correction and
 * runs the local validateTags on the match target tags instead. The getters return the latest
 * strings.
 */
package org.brarimex.tm3.penalizer2.tag.correction;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.tag.correction.applier.CorrectionRuleMapper;
import org.brarimex.tm3.penalizer2.tag.correction.applier.ICorrectionRuleApplier;
import org.brarimex.tm3.penalizer2.tag.validator.TagIdRidValidator;

/**
 * This class applies different tag correction rules to the corrected source
 * and target
 * 
 */
public class TagCorrectionExecutor {

  private String _correctedSource;
  private String _correctedTarget;
  private CorrectionRuleMapper _correctionRuleMapper;
  private Locale _targetLocale;

  public static TagCorrectionExecutor getInstance(String correctedSource,
      String correctedTarget, Locale targetLocale) {
    return new TagCorrectionExecutor(correctedSource, correctedTarget, targetLocale);
  }

  private TagCorrectionExecutor(String correctedSource, String correctedTarget,
      Locale targetLocale) {
    _correctedSource = correctedSource;
    _correctedTarget = correctedTarget;
    _targetLocale = targetLocale;

    // Each executor owns its own mapper, so applier state is not shared across executors.
    _correctionRuleMapper = new CorrectionRuleMapper();
  }

  /**
   * Applies the given correction rule and validates the ids and rids of the
   * resulting target tags. A negative rule only validates the match target
   * tags.
   */
  public boolean applyCorrectionRule(int correctionRule,
      List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags) {
    // A negative code leaves the corrected source and target unchanged.
    if (correctionRule < 0) {
      return validateTags(matchTargetTags);
    }

    ICorrectionRuleApplier correctionApplier =
        _correctionRuleMapper.getApplier(correctionRule);

    // Appliers such as AddAtBeginReplaceAtEndWhenMatchHaveMoreTagsApplier insert and remove
    // entries in the passed match tag lists, so callers see those lists modified.
    correctionApplier.apply(_correctedSource, _correctedTarget, queryTags,
        matchSourceTags, matchTargetTags, _targetLocale);

    // The strings are adopted before validation runs, so they replace the executor state even when
    // the check below returns false.
    _correctedSource = correctionApplier.getCorrectedSource();
    _correctedTarget = correctionApplier.getCorrectedTarget();

    return TagIdRidValidator.validateTags(correctionApplier.getNewTargetTags());
  }

  public String getCorrectedSource() {
    return _correctedSource;
  }

  public String getCorrectedTarget() {
    return _correctedTarget;
  }

  public boolean validateTags(List<Tag> matchTargetTags) {
    // Groups tag names by id and skips tags with a null id. For example, two tags both with id "1"
    // give a list of size 2, and the method returns false.
    Map<String, List<String>> tagId = matchTargetTags.stream()
        .filter(tag -> !Objects.isNull(tag.getId())).collect(Collectors
            .groupingBy(Tag::getId, Collectors.mapping(Tag::getName, Collectors.toList())));

    if (MapUtils.isNotEmpty(tagId)) {
      for (String id : tagId.keySet()) {
        if (tagId.get(id).size() > 1) {
          return false;
        }
      }
    }

    // Groups paired tags by rid, and each rid must appear on exactly two tags. For example, rid
    // "3" on a single paired tag gives a list of size 1, and the method returns false.
    Map<String, List<String>> tagRId =
        matchTargetTags.stream().filter(tag -> tag.isPaired())
            .collect(Collectors
                .groupingBy(Tag::getRid, Collectors.mapping(Tag::getContent, Collectors.toList())));

    if (MapUtils.isNotEmpty(tagRId)) {
      for (String rid : tagRId.keySet()) {
        if (tagRId.get(rid).size() != 2) {
          return false;
        }
      }
    }

    return true;
  }
}
