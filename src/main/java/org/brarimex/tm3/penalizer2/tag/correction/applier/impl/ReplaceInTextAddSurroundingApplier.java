/*
 * Puts the query's stand-alone tag in place of a stand-alone tag in the match source and target,
 * then drops the replaced tags from the tag lists. An AddMoreSurroundingTagsApplier then handles
 * the tags that remain. Here a stand-alone tag is one that is unpaired and has position -1. That
 * delegate's corrected source, corrected target and new target tags are exposed as this applier's
 * own.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class ReplaceInTextAddSurroundingApplier extends AbstractCorrectionRuleApplier {

    /**
     * Created once per instance and reused across apply calls; its results are read back after
     * each delegation.
     */
    private AddMoreSurroundingTagsApplier _addMoreSurroundingTagsApplier = new AddMoreSurroundingTagsApplier();

    @Override
    public void apply(final String matchSource, String matchTarget, final List<Tag> queryTags,
            List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        Tag standAloneQueryTag = findStandAloneTag(queryTags);

        String resultMatchSource = matchSource;
        // With more than one tag on each side, only the match's stand-alone tags are replaced and
        // removed, and the other tags are left for the delegate.
        if (matchSourceTags.size() > 1 && matchTargetTags.size() > 1) {
            Tag standAloneSourceMatchTag = findStandAloneTag(matchSourceTags);
            Tag standAloneTargetMatchTag = findStandAloneTag(matchTargetTags);
            resultMatchSource = replace(resultMatchSource,
                                        standAloneSourceMatchTag.getContent(),
                                        standAloneQueryTag.getContent());

            final String sourceId = standAloneSourceMatchTag.getId();
            // Removal is by id, so any tag sharing the stand-alone tag's id is removed too.
            matchSourceTags.removeIf(t -> t.getId()
                                           .equals(sourceId));
            matchTarget = replace(matchTarget,
                                  standAloneTargetMatchTag.getContent(),
                                  standAloneQueryTag.getContent());
            final String targetId = standAloneTargetMatchTag.getId();
            matchTargetTags.removeIf(t -> t.getId()
                                           .equals(targetId));
        } else {
            // With one tag or fewer on either side, each side's first tag is the one replaced, and
            // the delegate gets fresh empty lists while the caller's lists keep their tags.
            resultMatchSource = replace(resultMatchSource,
                                        matchSourceTags.get(0)
                                                       .getContent(),
                                        standAloneQueryTag.getContent());
            matchTarget = replace(matchTarget,
                                  matchTargetTags.get(0)
                                                 .getContent(),
                                  standAloneQueryTag.getContent());
            matchSourceTags = new ArrayList<>();
            matchTargetTags = new ArrayList<>();
        }

        final String queryId = standAloneQueryTag.getId();
        // The query list is edited in place, so the caller sees its stand-alone tag removed before
        // the delegate runs.
        queryTags.removeIf(t -> t.getId()
                                 .equals(queryId));

        _addMoreSurroundingTagsApplier.apply(resultMatchSource,
                                             matchTarget,
                                             queryTags,
                                             matchSourceTags,
                                             matchTargetTags,
                                             _targetLanguage);
        setCorrectedSource(_addMoreSurroundingTagsApplier.getCorrectedSource());
        setCorrectedTarget(_addMoreSurroundingTagsApplier.getCorrectedTarget());

    }

    @Override
    public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
            final List<Tag> matchSourceTags, final List<Tag> matchTargetTags, final Locale locale) {
        setTargetLanguage(locale);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return _addMoreSurroundingTagsApplier.getNewTargetTags();
    }

    /**
     * Returns the first unpaired tag with position -1, or null when no tag qualifies.
     */
    private Tag findStandAloneTag(final List<Tag> tags) {
        for (final Tag t : tags) {
            if (!t.isPaired() && t.getPosition() == -1) {
                return t;
            }
        }

        return null;
    }
}
