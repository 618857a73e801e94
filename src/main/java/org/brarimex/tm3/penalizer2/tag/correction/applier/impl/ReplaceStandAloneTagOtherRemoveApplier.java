/*
 * Replaces the match's stand-alone tag in source and target with the query's first tag, then
 * passes the content of every other match tag to the two-argument replace. When either side has
 * one tag or fewer, only each side's first tag is swapped. Afterwards the new target tag list
 * holds just the query's first tag, and both of the caller's match tag lists are cleared.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class ReplaceStandAloneTagOtherRemoveApplier extends AbstractCorrectionRuleApplier {

    /**
     * One-element list built by apply; it stays null until apply has run.
     */
    private List<Tag> _newTargetTags;

    @Override
    public void apply(String matchSource, String matchTarget, final List<Tag> queryTags, final List<Tag> matchSourceTags,
            final List<Tag> matchTargetTags) {
        if (matchSourceTags.size() > 1 && matchTargetTags.size() > 1) {
            Tag standAloneTag = null;
            for (final Tag t : matchSourceTags) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    standAloneTag = t;
                    break;
                }
            }

            // The query's first tag is the substitute on both sides, whatever the query's other
            // tags are.
            matchSource = replace(matchSource, standAloneTag.getContent(), queryTags.get(0)
                                                                                    .getContent());
            // Tags are skipped by a case-insensitive id match, so every tag that shares the
            // stand-alone tag's id is kept out of the two-argument replace.
            for (final Tag t : matchSourceTags) {
                if (!t.getId()
                      .equalsIgnoreCase(standAloneTag.getId())) {
                    matchSource = replace(matchSource, t.getContent());
                }
            }

            // If the target has no stand-alone tag, its first tag is replaced.
            standAloneTag = matchTargetTags.get(0);
            for (final Tag t : matchTargetTags) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    standAloneTag = t;
                    break;
                }
            }

            matchTarget = replace(matchTarget, standAloneTag.getContent(), queryTags.get(0)
                                                                                    .getContent());
            for (final Tag t : matchTargetTags) {
                if (!t.getId()
                      .equalsIgnoreCase(standAloneTag.getId())) {
                    matchTarget = replace(matchTarget, t.getContent());
                }
            }
        } else {
            // With one tag or fewer on either side, only the first tag of each side is swapped and
            // no other tag content is touched.
            matchSource = replace(matchSource, matchSourceTags.get(0)
                                                              .getContent(),
                                  queryTags.get(0)
                                           .getContent());
            matchTarget = replace(matchTarget, matchTargetTags.get(0)
                                                              .getContent(),
                                  queryTags.get(0)
                                           .getContent());
        }
        // List.of makes this list unmodifiable, so callers cannot add to the returned tags.
        _newTargetTags = List.of(queryTags.get(0));
        setCorrectedSource(matchSource);
        setCorrectedTarget(matchTarget);
        // Clearing the caller's lists leaves no match tags behind for later processing.
        matchTargetTags.clear();
        matchSourceTags.clear();
    }

    @Override
    public void apply(String matchSource, String matchTarget, final List<Tag> queryTags,
            final List<Tag> matchSourceTags, final List<Tag> matchTargetTags, Locale locale) {
        setTargetLanguage(locale);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return _newTargetTags;
    }
}
