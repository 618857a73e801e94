/*
 * Maps each query tag onto a match tag and rewrites the match source and target by replacing that
 * tag's content with the query tag's content. apply counts the unpaired tags in the query and in
 * the match source. When the counts agree, target tags are paired with source tags by rid or by
 * similarity, and a copy of the target tags is updated slot by slot. Otherwise tags are paired
 * purely by position and the query tags become the new target tags. Working copies of the strings
 * live in fields during a call and are published through the inherited setters at its end.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class SameNumberOfTagsApplier extends AbstractCorrectionRuleApplier {

    /**
     * Rids of consumed paired opening target tags whose closing tag has not yet been consumed;
     * rebuilt for each pass of correctWhenSameNumberOfPairedTags.
     */
    private List<String> _addedRIDs;

    /**
     * True when every paired source tag has a paired target tag with the same rid, which selects
     * the rid-based lookup.
     */
    private boolean _canPareOnRid;

    private String _matchSource;

    private String _matchTarget;

    /**
     * In the equal-count case this is a copy of the target list; in the other case it is the
     * caller's queryTags list itself.
     */
    private List<Tag> _newTargetTags;

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        int standAloneQueryTags = 0;
        int standAloneMatchTags = 0;

        for (Tag t : queryTags) {
            if (!t.isPaired()) {
                standAloneQueryTags++;
            }
        }

        for (Tag t : matchSourceTags) {
            if (!t.isPaired()) {
                standAloneMatchTags++;
            }
        }

        _matchSource = matchSource;
        _matchTarget = matchTarget;
        // Example: a query with two unpaired tags and a match source with two unpaired tags takes
        // this branch even if their paired tags differ in number.
        if (standAloneQueryTags == standAloneMatchTags) {

            // Copied because matchTargetTags shrinks as target tags are consumed, while this list
            // must keep every slot that gets overwritten.
            _newTargetTags = new ArrayList<>(matchTargetTags);
            correctWhenSameNumberOfPairedTags(queryTags, matchSourceTags, matchTargetTags);
        } else {
            _newTargetTags = queryTags;
            correctWhenDifferentNumberOfPairedTags(queryTags, matchSourceTags, matchTargetTags);
        }
        setCorrectedSource(_matchSource);
        setCorrectedTarget(_matchTarget);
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

    private boolean checkAreRidsEqual(List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        int counter = 0;

        for (Tag t : matchSourceTags) {
            if (!t.isPaired()) {
                counter++;
            }
        }

        // An empty list, or one holding only unpaired tags, yields false, so rid pairing is chosen
        // only when at least one paired tag exists.
        if (counter == matchSourceTags.size()) {
            return false;
        }

        // Example: source rids 1 and 2 against target rids 2 and 1 gives true; a source rid 3 that
        // is missing from the target gives false. Unpaired source tags are skipped.
        for (Tag srcTag : matchSourceTags) {
            if (srcTag.isPaired()) {
                boolean founded = false;

                for (Tag tgtTag : matchTargetTags) {
                    if (tgtTag.isPaired() && srcTag.getRid().equals(tgtTag.getRid())) {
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

    private void correctWhenDifferentNumberOfPairedTags(List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        // Pairs tags strictly by index, so both match lists need at least as many tags as
        // queryTags or get throws.
        for (int index = 0; index < queryTags.size(); index++) {
            Tag matchSourceTag = matchSourceTags.get(index);
            Tag matchTargetTag = matchTargetTags.get(index);
            Tag queryTag = queryTags.get(index);
            _matchSource = replace(_matchSource, matchSourceTag.getContent(), queryTag.getContent());
            _matchTarget = replace(_matchTarget, matchTargetTag.getContent(), queryTag.getContent());
        }
    }

    private void correctWhenSameNumberOfPairedTags(List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        _canPareOnRid = checkAreRidsEqual(matchSourceTags, matchTargetTags);
        _addedRIDs = new ArrayList<>();
        // Each step removes its target tag from matchTargetTags, so later steps search only what
        // is left, and the caller's list shrinks as a result.
        for (int index = 0; index < queryTags.size(); index++) {
            Tag matchSourceTag = matchSourceTags.get(index);
            Tag matchTargetTag = findTargetTagAndRemoveFromList(matchSourceTag, matchTargetTags);
            Tag queryTag = queryTags.get(index);
            // A null target tag, which the rid lookup returns when nothing fits, leaves that
            // source tag and its slot unchanged.
            if (matchTargetTag != null) {
                // indexOf relies on Tag.equals and returns the first equal entry, which is the
                // slot overwritten with the query tag.
                int tagIndex = _newTargetTags.indexOf(matchTargetTag);
                _newTargetTags.set(tagIndex, queryTag);

                _matchSource = replace(_matchSource, matchSourceTag.getContent(), queryTag.getContent());
                _matchTarget = replace(_matchTarget, matchTargetTag.getContent(), queryTag.getContent());
                // Opening rids are recorded and closing ones removed so that findTargetTag avoids
                // taking a closing tag whose opening tag has not yet been matched.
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
     * Takes and removes the first target tag that is equal apart from ids, or else the first
     * target tag, so the list must not be empty.
     */
    private Tag findStandaloneTargetTag(Tag sourceTag, List<Tag> matchTargetTags) {
        Tag tag = null;
        int tagIndex = -1;

        for (int index = 0; index < matchTargetTags.size(); index++) {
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

    private int findTagIndexBasedOnRid(Tag sourceTag, List<Tag> matchTargetTags) {
        // A result of -1 makes findTargetTagAndRemoveFromList return null.
        if (!sourceTag.isPaired()) {

            // first exact match including ids (the first encountered tag)
            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (matchTargetTags.get(i).equals(sourceTag)) {
                    return i;
                }
            }

            // then match ignoring ids (the first encountered tag)
            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (matchTargetTags.get(i).equalsWithoutIDs(sourceTag)) {
                    return i;
                }
            }

            // otherwise the first encountered standalone tag
            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (!matchTargetTags.get(i).isPaired()) {
                    return i;
                }
            }
        } else {
            // the first match is according RID

            for (int i = 0; i < matchTargetTags.size(); i++) {
                if (matchTargetTags.get(i).isPaired() && matchTargetTags.get(i).getRid().equals(sourceTag.getRid())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private Tag findTargetTag(Tag sourceTag, List<Tag> matchTargetTags) {
        // in case of not paired tag we need just to be aware that tag is the same
        if (!sourceTag.isPaired()) {
            return findStandaloneTargetTag(sourceTag, matchTargetTags);
        }
        int tagIndex = -1;
        Map<Integer, Tag> map = new HashMap<>();
        for (int index = 0; index < matchTargetTags.size(); index++) {
            if (matchTargetTags.get(index).equalsWithoutIDs(sourceTag)) {
                map.put(index, matchTargetTags.get(index));
            }
        }

        Tag tag;

        if (map.keySet().size() > 0) {
            // Rids are parsed with Integer.valueOf, so a non-numeric rid throws
            // NumberFormatException. Example: candidates at index 1 with rid 3 and at index 4 with
            // rid 2 yield index 4.
            int minRid = Integer.MAX_VALUE;
            for (Integer index : map.keySet()) {
                // pick the tag with the minimal RID; on equal RIDs the first one found is kept
                int ridAsInteger = Integer.valueOf(map.get(index).getRid());
                if (minRid > ridAsInteger) {
                    tagIndex = index;
                    minRid = ridAsInteger;
                }
            }
            tag = map.get(tagIndex);
        } else {
            // When no tag is similar, the first remaining target tag is taken.
            tagIndex = 0;
            tag = matchTargetTags.get(0);
        }

        // A closing tag whose rid has no open entry is swapped for the first remaining tag with an
        // open rid; if there is none, get throws NoSuchElementException.
        if (tag.isClosedTag() && !getAddedRIDs().contains(tag.getRid())) {
            tag = matchTargetTags.stream().filter(t -> getAddedRIDs().contains(t.getRid())).findFirst().get();
            tagIndex = matchTargetTags.indexOf(tag);
        }

        if (tagIndex > -1) {
            matchTargetTags.remove(tagIndex);
        }

        return tag;
    }

    private Tag findTargetTagAndRemoveFromList(Tag sourceTag, List<Tag> matchTargetTags) {

        if (!_canPareOnRid) {// in case when we can't pair on rid
            return findTargetTag(sourceTag, matchTargetTags);
        }
        Tag tag = null;
        // Unlike findTargetTag, this path has no fallback for a paired source tag without a rid
        // match and then returns null.
        int tagIndex = findTagIndexBasedOnRid(sourceTag, matchTargetTags);
        if (tagIndex >= 0) {
            tag = matchTargetTags.get(tagIndex);
            matchTargetTags.remove(tagIndex);
        }
        return tag;
    }

    private List<String> getAddedRIDs() {
        return _addedRIDs;
    }
}
