/*
 * Swaps the match's standalone tag for the query's standalone tag in both the match source and the
 * match target. It then passes the remaining tags to an AddMoreSurroundingTagsApplier, whose
 * corrected strings and new target tags become this applier's results. The standalone tags are
 * removed, or dropped along with their lists, before the delegate runs, so the delegate sees only
 * the other tags.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class ReplaceInTextAddSurroundingApplier extends AbstractCorrectionRuleApplier {

    /**
     * Created with the applier and reused across calls; getNewTargetTags reads the result of its
     * last run.
     */
    private AddMoreSurroundingTagsApplier _addMoreApplier = new AddMoreSurroundingTagsApplier();

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        Tag standAloneQueryTag = findStandAloneTag(queryTags);
        // With more than one tag on each side, the standalone tag is located by kind and position;
        // otherwise the first tag on each side is taken as the one to replace. findStandAloneTag
        // returns null when no tag qualifies, so queryTags, and in this branch both match lists,
        // are expected to hold one.
        if (matchSourceTags.size() > 1 && matchTargetTags.size() > 1) {
            Tag standAloneSourceMatchTag = findStandAloneTag(matchSourceTags);
            Tag standAloneTargetMatchTag = findStandAloneTag(matchTargetTags);

            matchSource = replace(matchSource, standAloneSourceMatchTag.getContent(), standAloneQueryTag.getContent());
            String ID = standAloneSourceMatchTag.getId();
            // removeIf drops every tag carrying that id from the caller's list, not just the first
            // one.
            matchSourceTags.removeIf(t -> t.getId().equals(ID));

            matchTarget = replace(matchTarget, standAloneTargetMatchTag.getContent(), standAloneQueryTag.getContent());
            String id = standAloneTargetMatchTag.getId();
            matchTargetTags.removeIf(t -> t.getId().equals(id));
        } else {
            matchSource = replace(matchSource, matchSourceTags.get(0).getContent(), standAloneQueryTag.getContent());
            matchTarget = replace(matchTarget, matchTargetTags.get(0).getContent(), standAloneQueryTag.getContent());
            // Only the local references are replaced here, so the caller's lists keep their tags
            // while the delegate receives empty ones.
            matchSourceTags = new ArrayList<>();
            matchTargetTags = new ArrayList<>();
        }
        String qID = standAloneQueryTag.getId();
        // This mutates the caller's query list in both branches.
        queryTags.removeIf(t -> t.getId().equals(qID));
        getAddMoreApplier().apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags,
                isDifferentLocaleArea());
        setCorrectedSource(getAddMoreApplier().getCorrectedSource());
        setCorrectedTarget(getAddMoreApplier().getCorrectedTarget());
    }

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags, boolean differentLocaleArea) {
        setDifferentLocaleArea(differentLocaleArea);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return _addMoreApplier.getNewTargetTags();
    }

    /**
     * A standalone tag here is one that is unpaired and has position -1; the first such tag in
     * list order is returned.
     */
    private Tag findStandAloneTag(List<Tag> tags) {
        for (Tag t : tags) {
            if (!t.isPaired() && t.getPosition() == -1) {
                return t;
            }
        }
        return null;
    }

    private AddMoreSurroundingTagsApplier getAddMoreApplier() {
        return _addMoreApplier;
    }
}
