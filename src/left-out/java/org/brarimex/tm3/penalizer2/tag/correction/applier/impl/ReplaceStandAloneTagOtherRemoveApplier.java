/*
 * Keeps one standalone tag in the match source and target, replacing it with the query's first
 * tag, while running every other tag's content through the two-argument replace. The corrected
 * strings are then stored, the query's first tag becomes the only new target tag, and both match
 * tag lists are emptied for the caller.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class ReplaceStandAloneTagOtherRemoveApplier extends AbstractCorrectionRuleApplier {

    private List<Tag> _newTargetTags;

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        // With one tag or fewer on either side, the else branch only replaces the first tag on
        // each side, so both lists need at least one tag.
        if (matchSourceTags.size() > 1 && matchTargetTags.size() > 1) {
            Tag standAloneTag = null;
            for (Tag t : matchSourceTags) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    standAloneTag = t;
                    break;
                }
            }
            matchSource = replace(matchSource, standAloneTag.getContent(), queryTags.get(0).getContent());
            for (Tag t : matchSourceTags) {
                // Ids are compared ignoring case, so every tag sharing the standalone tag's id is
                // skipped.
                if (!t.getId().equalsIgnoreCase(standAloneTag.getId())) {
                    matchSource = replace(matchSource, t.getContent());
                }
            }

            // Unlike the source search, this one starts from the first target tag, so without a
            // qualifying standalone tag that first tag is kept and the others are processed.
            standAloneTag = matchTargetTags.get(0);
            for (Tag t : matchTargetTags) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    standAloneTag = t;
                    break;
                }
            }
            matchTarget = replace(matchTarget, standAloneTag.getContent(), queryTags.get(0).getContent());
            for (Tag t : matchTargetTags) {
                if (!t.getId().equalsIgnoreCase(standAloneTag.getId())) {
                    matchTarget = replace(matchTarget, t.getContent());
                }
            }
        } else {
            matchSource = replace(matchSource, matchSourceTags.get(0).getContent(), queryTags.get(0).getContent());
            matchTarget = replace(matchTarget, matchTargetTags.get(0).getContent(), queryTags.get(0).getContent());
        }
        // List.of gives an unmodifiable one-element list, so callers cannot add to the returned
        // tags.
        _newTargetTags = List.of(queryTags.get(0));
        setCorrectedSource(matchSource);
        setCorrectedTarget(matchTarget);
        // Cleared only after the strings are set, so the caller's lists are empty once apply
        // returns.
        matchTargetTags.clear();
        matchSourceTags.clear();
    }

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags, boolean differentLocaleArea) {
        setDifferentLocaleArea(differentLocaleArea);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return _newTargetTags;
    }
}
