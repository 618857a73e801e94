/*
 * Applies numbered tag-correction rules to a source/target pair and reports whether the resulting
 * target tags are consistent. Each executor keeps a current corrected source and target. Every
 * non-negative rule call passes them to the selected applier and then replaces them with that
 * applier's output, so successive calls chain. A negative rule skips correction and only checks
 * the match target tags through validateTags.
 */
package org.brarimex.tm3.penalizer2.tag.correction;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.tag.correction.applier.CorrectionRuleMapper;
import org.brarimex.tm3.penalizer2.tag.correction.applier.ICorrectionRuleApplier;
import org.brarimex.tm3.penalizer2.tag.validator.TagIdRidValidator;

public class TagCorrectionExecutor {

    /**
     * Holds the constructor's source until a non-negative rule runs, then the latest applier
     * output; _correctedTarget follows the same rule.
     */
    private String _correctedSource;

    private String _correctedTarget;

    /**
     * Created per executor, so its applier instances, and any state they keep between apply and
     * the getters, are not shared with other executors.
     */
    private CorrectionRuleMapper _correctionRuleMapper;

    private boolean _differentLocaleArea;

    public static TagCorrectionExecutor getInstance(String correctedSource, String correctedTarget,
            boolean differentLocaleArea) {
        return new TagCorrectionExecutor(correctedSource, correctedTarget, differentLocaleArea);
    }

    private TagCorrectionExecutor(String correctedSource, String correctedTarget, boolean differentLocaleArea) {
        _correctedSource = correctedSource;
        _correctedTarget = correctedTarget;
        _differentLocaleArea = differentLocaleArea;
        _correctionRuleMapper = new CorrectionRuleMapper();
    }

    public boolean applyCorrectionRule(int correctionRule, List<Tag> queryTags, List<Tag> matchSourceTags,
                                       List<Tag> matchTargetTags) {
        if (correctionRule < 0) {
            return validateTags(matchTargetTags);
        }

        // The rule must be one of the keys registered in CorrectionRuleMapper; the applier's
        // corrected strings are read back right after apply and become the input of the next call.
        ICorrectionRuleApplier correctionApplier = getCorrectionRuleMapper().getApplier(correctionRule);
        correctionApplier.apply(getCorrectedSource(), getCorrectedTarget(), queryTags, matchSourceTags, matchTargetTags,
                isDifferentLocaleArea());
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

    /**
     * Returns false when two tags with a non-null id share that id, or when the rid of any paired
     * tag does not occur on exactly two paired tags; e.g. paired rids [r1, r1, r2] fail because r2
     * appears once. An empty list passes.
     */
    public boolean validateTags(List<Tag> matchTargetTags) {
        Map<String, List<String>> tagId = matchTargetTags.stream()
                                                         .filter(tag -> !Objects.isNull(tag.getId()))
                                                         .collect(Collectors.groupingBy(Tag::getId,
                                                                 Collectors.mapping(Tag::getName,
                                                                         Collectors.toList())));
        if (MapUtils.isNotEmpty(tagId)) {
            for (String id : tagId.keySet()) {
                if (tagId.get(id).size() > 1) {
                    return false;
                }
            }
        }
        Map<String, List<String>> tagRId = matchTargetTags.stream()
                                                          .filter(tag -> tag.isPaired())
                                                          .collect(Collectors.groupingBy(Tag::getRid,
                                                                  Collectors.mapping(Tag::getContent,
                                                                          Collectors.toList())));
        if (MapUtils.isNotEmpty(tagRId)) {
            for (String rid : tagRId.keySet()) {
                if (tagRId.get(rid).size() != 2) {
                    return false;
                }
            }
        }
        return true;
    }

    private CorrectionRuleMapper getCorrectionRuleMapper() {
        return _correctionRuleMapper;
    }

    private boolean isDifferentLocaleArea() {
        return _differentLocaleArea;
    }
}
