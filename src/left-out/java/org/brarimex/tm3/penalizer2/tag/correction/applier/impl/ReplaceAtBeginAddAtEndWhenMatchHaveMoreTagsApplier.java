/*
 * Rewrites a match source and target so that they begin with the query's first tag and end with
 * its last tag, then hands the rewritten strings and tag lists to the inherited
 * same-number-of-tags applier for the remaining corrections. apply clears the two stored boundary
 * tags and runs addAndReplace on the source and then on the target. It then swaps the first tag in
 * each match tag list for the stored begin tag, appends the stored end tag and copies the
 * delegate's corrected strings. getNewTargetTags also reads from that delegate, so its result
 * reflects the last apply.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class ReplaceAtBeginAddAtEndWhenMatchHaveMoreTagsApplier extends AbstractCorrectionRuleApplier {

    private Tag _beginTag;
    private Tag _endTag;

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        // Cleared on each call because the setters below only fill a null field; without this, a
        // second apply would reuse the previous run's boundary tags.
        _beginTag = null;
        _endTag = null;
        initializeSApplier();
        // queryTags and both match tag lists must be non-empty, since get(0) throws on an empty
        // list.
        Tag beginTag = queryTags.get(0);
        Tag endTag = queryTags.get(queryTags.size() - 1);

        matchSource = addAndReplace(beginTag, endTag, matchSourceTags, matchSource);
        matchTarget = addAndReplace(beginTag, endTag, matchTargetTags, matchTarget);

        matchSourceTags.remove(0);
        matchSourceTags.add(0, getBeginTag());
        matchSourceTags.add(matchSourceTags.size(), getEndTag());

        matchTargetTags.remove(0);
        matchTargetTags.add(0, getBeginTag());
        matchTargetTags.add(matchTargetTags.size(), getEndTag());

        getSameNumberOfTagsApplier().apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags,
                isDifferentLocaleArea());
        setCorrectedSource(getSameNumberOfTagsApplier().getCorrectedSource());
        setCorrectedTarget(getSameNumberOfTagsApplier().getCorrectedTarget());
    }

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags, boolean differentLocaleArea) {
        setDifferentLocaleArea(differentLocaleArea);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return getSameNumberOfTagsApplier().getNewTargetTags();
    }

    private String addAndReplace(Tag beginTag, Tag endTag, List<Tag> tags, String content) {
        boolean shouldChangeRid = false;
        int maxRid = 0;
        int maxId = 0;
        if (beginTag.isPaired()) {
            shouldChangeRid = shouldChangeRId(tags, beginTag);
            maxRid = findMaxRId(tags);
        }
        boolean shouldChangeId = shouldChangeId(tags, beginTag) || shouldChangeId(tags, endTag);

        if (shouldChangeId || shouldChangeRid) {
            maxId = findMaxId(tags);
        }
        // Both counters are incremented even when no renumbering is needed, in which case the
        // values go unused. Example: with a largest id of 3 and a largest rid of 2, the begin tag
        // gets id 4, the end tag gets id 5, and both share rid 3.
        maxId++;
        maxRid++;
        String beginContent = !shouldChangeId && !shouldChangeRid ? beginTag.getReplacementContent()
                : replaceContent(beginTag, maxId, maxRid);
        maxId++;
        String endContent = !shouldChangeId && !shouldChangeRid ? endTag.getReplacementContent()
                : replaceContent(endTag, maxId, maxRid);
        // Because the setters keep only their first value, the clones recorded here come from the
        // source call; the target call's contents reach the target string but not the tag lists.
        if (!shouldChangeId && !shouldChangeRid) {
            setBeginTag(beginTag, null);
            setEndTag(endTag, null);
        } else {
            setBeginTag(beginTag, beginContent);
            setEndTag(endTag, endContent);
        }
        // The first existing tag's replacement content is swapped for the begin content, and the
        // end content is appended after everything else.
        return replace(content, tags.get(0).getReplacementContent(), beginContent) + endContent;
    }

    private Tag getBeginTag() {
        return _beginTag;
    }

    private Tag getEndTag() {
        return _endTag;
    }

    private void setBeginTag(Tag beginTag, String content) {
        if (_beginTag == null) {
            _beginTag = cloneTag(beginTag, content);
        }
    }

    private void setEndTag(Tag endTag, String content) {
        if (_endTag == null) {
            _endTag = cloneTag(endTag, content);
        }
    }
}
