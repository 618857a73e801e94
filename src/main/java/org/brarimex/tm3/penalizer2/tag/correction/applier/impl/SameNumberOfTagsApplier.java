/*
 * Maps each query tag onto a match tag and rewrites the match source and target by swapping tag
 * contents. apply counts the unpaired tags in the query and in the match source. Equal counts lead
 * to a pairing that links source tags to target tags by rid or by equality, while unequal counts
 * swap tags purely by position. The working strings live in fields that the correction methods
 * update, and apply publishes them at the end. The pairing path consumes the caller's target tag
 * list, removing each tag as it is matched.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class SameNumberOfTagsApplier extends AbstractCorrectionRuleApplier {

    /**
     * Rids of paired opening target tags already matched whose closing tag has not yet been
     * matched; reset at the start of each pairing pass.
     */
    private List<String> _addedRIDs;

    /**
     * Chooses between rid-based lookup and equality-based lookup for the current pass.
     */
    private boolean _canPairOnRid;

    /**
     * Working copies rewritten by each tag swap, starting from apply's arguments.
     */
    private String _matchSource;

    private String _matchTarget;

    /**
     * Target tags after correction: a copy of the target tags with matched entries replaced by
     * query tags, or the query list itself when the counts differ.
     */
    private List<Tag> _newTargetTags;

    @Override
    public void apply(final String matchSource,
                      final String matchTarget,
                      final List<Tag> queryTags,
                      final List<Tag> matchSourceTags,
                      final List<Tag> matchTargetTags) {
        int standAloneQueryTags = 0;
        int standAloneMatchTags = 0;
        for (final Tag t : queryTags) {
            if (!t.isPaired()) {
                ++standAloneQueryTags;
            }
        }
        for (final Tag t : matchSourceTags) {
            if (!t.isPaired()) {
                ++standAloneMatchTags;
            }
        }

        _matchSource = matchSource;
        _matchTarget = matchTarget;

        // Example: 2 unpaired query tags against 2 unpaired source tags take the pairing route; 2
        // against 1 take the positional route.
        if (standAloneQueryTags == standAloneMatchTags) {
            _newTargetTags = new ArrayList<>(matchTargetTags);

            correctWhenSameNumberOfPairedTags(queryTags, matchSourceTags, matchTargetTags);
        } else {
            // The query list is shared by reference here, not copied.
            _newTargetTags = queryTags;
            correctWhenDifferentNumberOfPairedTags(queryTags, matchSourceTags, matchTargetTags);
        }
        setCorrectedSource(_matchSource);
        setCorrectedTarget(_matchTarget);
    }

    @Override
    public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
            final List<Tag> matchSourceTags, final List<Tag> matchTargetTags, final Locale locale) {
        setTargetLanguage(locale);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return _newTargetTags;
    }

    // True when every paired source tag has a paired target tag with the same rid
    private boolean checkAreRidsEqual(final List<Tag> matchSourceTags, final List<Tag> matchTargetTags) {
        int counter = 0;
        for (final Tag t : matchSourceTags) {
            if (!t.isPaired()) {
                ++counter;
            }
        }
        if (counter == matchSourceTags.size()) {
            return false;
        }

        for (final Tag srcTag : matchSourceTags) {
            if (srcTag.isPaired()) {
                boolean founded = false;
                for (final Tag tgtTag : matchTargetTags) {
                    if (tgtTag.isPaired() && srcTag.getRid()
                                                   .equals(tgtTag.getRid())) {
                        founded = true;
                        break;
                    }
                }
                if (!founded) {
                    return false;
                }
            }
        }

        return true;
    }

    private void correctWhenDifferentNumberOfPairedTags(final List<Tag> queryTags,
                                                        final List<Tag> matchSourceTags,
                                                        final List<Tag> matchTargetTags) {
        // Index-wise swap over the query's length; both match lists must be at least that long, or
        // get throws IndexOutOfBoundsException.
        for (int index = 0; index < queryTags.size(); ++index) {
            final Tag matchSourceTag = matchSourceTags.get(index);
            final Tag matchTargetTag = matchTargetTags.get(index);
            final Tag queryTag = queryTags.get(index);

            _matchSource = replace(_matchSource, matchSourceTag.getContent(), queryTag.getContent());
            _matchTarget = replace(_matchTarget, matchTargetTag.getContent(), queryTag.getContent());
        }
    }

    private void correctWhenSameNumberOfPairedTags(final List<Tag> queryTags,
                                                   final List<Tag> matchSourceTags,
                                                   final List<Tag> matchTargetTags) {

        _canPairOnRid = checkAreRidsEqual(matchSourceTags, matchTargetTags);
        _addedRIDs = new ArrayList<>();

        for (int index = 0; index < queryTags.size(); ++index) {
            final Tag matchSourceTag = matchSourceTags.get(index);
            // Each found target tag is removed from matchTargetTags, so it cannot be paired twice
            // and the caller's list shrinks.
            final Tag matchTargetTag = findTargetTagAndRemoveFromList(matchSourceTag, matchTargetTags);
            final Tag queryTag = queryTags.get(index);

            // A null here comes only from rid pairing and leaves this query tag unused.
            if (matchTargetTag != null) {
                // The copy taken in apply still holds the target tag, so its slot receives the
                // query tag and the target tag order is kept.
                final int tagIndex = _newTargetTags.indexOf(matchTargetTag);
                _newTargetTags.set(tagIndex, queryTag);

                _matchSource = replace(_matchSource, matchSourceTag.getContent(), queryTag.getContent());
                _matchTarget = replace(_matchTarget, matchTargetTag.getContent(), queryTag.getContent());
                // Opening tags record their rid and closing tags remove it, so findTargetTag can
                // tell which pairs are currently open.
                if (matchTargetTag.isPaired() && matchTargetTag.isOpenTag()) {
                    getAddedRIDs().add(matchTargetTag.getRid());
                }

                if (matchTargetTag.isPaired() && matchTargetTag.isClosedTag()) {
                    getAddedRIDs().remove(matchTargetTag.getRid());
                }
            }
        }
    }

    /**
     * Takes the first target tag equal to the source apart from ids, or the first target tag when
     * none is, and removes the chosen tag from the list. An empty list makes get(0) throw.
     */
    private Tag findStandaloneTargetTag(final Tag sourceTag, final List<Tag> matchTargetTags) {
        Tag tag = null;

        int tagIndex = -1;
        for (int index = 0; index < matchTargetTags.size(); ++index) {
            tag = matchTargetTags.get(index);
            if (tag.equalsWithoutIDs(sourceTag)) {
                tagIndex = index;
                break;
            }
        }

        if (tagIndex > -1) {
            matchTargetTags.remove(tagIndex);
        } else {
            tag = matchTargetTags.get(0);
            matchTargetTags.remove(0);
        }

        return tag;
    }

    /**
     * For an unpaired source the search widens over three passes: exact equality, equality without
     * ids, then any unpaired tag. A paired source needs a paired tag with the same rid. Returns -1
     * when nothing fits.
     */
    private int findTagIndexBasedOnRid(final Tag sourceTag, final List<Tag> matchTargetTags) {
        if (!sourceTag.isPaired()) {
            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (matchTargetTags.get(i)
                                   .equals(sourceTag)) {
                    return i;
                }
            }
            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (matchTargetTags.get(i)
                                   .equalsWithoutIDs(sourceTag)) {
                    return i;
                }
            }

            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (!matchTargetTags.get(i)
                                    .isPaired()) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (matchTargetTags.get(i)
                                   .isPaired()
                        && matchTargetTags.get(i)
                                          .getRid()
                                          .equals(sourceTag.getRid())) {

                    return i;
                }
            }
        }

        return -1;
    }

    private Tag findTargetTag(final Tag sourceTag, final List<Tag> matchTargetTags) {
        if (!sourceTag.isPaired()) {
            return findStandaloneTargetTag(sourceTag, matchTargetTags);
        } else {
            Tag tag;

            int tagIndex = -1;
            // Candidates keyed by their index in the target list.
            final Map<Integer, Tag> map = new HashMap<>();
            for (int index = 0; index < matchTargetTags.size(); ++index) {
                if (matchTargetTags.get(index)
                                   .equalsWithoutIDs(sourceTag)) {
                    map.put(index, matchTargetTags.get(index));
                }
            }
            // Among equal candidates, take the one with the smallest rid
            if (map.keySet()
                   .size() > 0) {
                // Rids are parsed as integers. Example: candidates at index 1 with rid 3 and index
                // 4 with rid 2 give index 4. On a tie, the candidate met first in the map's
                // iteration is kept.
                int minRid = Integer.MAX_VALUE;
                for (final Integer index : map.keySet()) {
                    final int ridAsInteger = Integer.valueOf(map.get(index)
                                                                .getRid());
                    if (minRid > ridAsInteger) {
                        tagIndex = index;
                        minRid = ridAsInteger;
                    }
                }
                tag = map.get(tagIndex);
            } else {
                // Without candidates the first target tag is used.
                tagIndex = 0;
                tag = matchTargetTags.get(0);
            }
            // A closing tag must close an already opened pair
            if (tag.isClosedTag() && !getAddedRIDs().contains(tag.getRid())) {
                // Falls back to the first target tag whose rid belongs to an open pair; if there
                // is none, get throws NoSuchElementException.
                tag = matchTargetTags.stream()
                                     .filter(t -> getAddedRIDs().contains(t.getRid()))
                                     .findFirst()
                                     .get();
                tagIndex = matchTargetTags.indexOf(tag);
            }

            if (tagIndex > -1) {
                matchTargetTags.remove(tagIndex);
            }

            return tag;
        }
    }

    private Tag findTargetTagAndRemoveFromList(final Tag sourceTag, final List<Tag> matchTargetTags) {
        // The equality path never returns null: it returns a tag or throws. Only the rid path can
        // yield null, when findTagIndexBasedOnRid gives -1.
        if (!_canPairOnRid) {
            return findTargetTag(sourceTag, matchTargetTags);
        } else {
            Tag tag = null;
            final int tagIndex = findTagIndexBasedOnRid(sourceTag, matchTargetTags);

            if (tagIndex >= 0) {
                tag = matchTargetTags.get(tagIndex);
                matchTargetTags.remove(tagIndex);
            }
            return tag;
        }
    }

    private List<String> getAddedRIDs() {
        return _addedRIDs;
    }
}
