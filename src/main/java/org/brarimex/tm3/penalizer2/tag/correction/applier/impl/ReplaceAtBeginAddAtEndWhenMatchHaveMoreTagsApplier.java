/*
 * Swaps the first tag of a match's source and target for the query's first tag and appends the
 * query's last tag, renumbering ids and rids when needed. The rewritten strings and the adjusted
 * tag lists then go to the same-number-of-tags applier, which does the remaining replacements and
 * supplies the results. The begin and end tags are cloned once per apply call, from the source
 * pass, and are reused for both tag lists.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class ReplaceAtBeginAddAtEndWhenMatchHaveMoreTagsApplier extends AbstractCorrectionRuleApplier {

    /**
     * Clone of the query's first tag that is inserted at index 0 of both match tag lists; only the
     * first addAndReplace call in an apply run fills it.
     */
    private Tag _beginTag;

    private Tag _endTag;

    @Override
    public void apply(final String matchSource, String matchTarget, final List<Tag> queryTags,
            List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        // Cleared first because setBeginTag and setEndTag only fill empty fields, so they then
        // keep the clones built from this call's source pass instead of an earlier run's.
        _beginTag = null;
        _endTag = null;
        initSameApplier();
        final Tag beginTag = queryTags.get(0);
        final Tag endTag = queryTags.get(queryTags.size() - 1);

        // Source is processed before target, so the stored begin and end clones carry the ids and
        // rids worked out against the source tag list.
        String resultMatchSource = addAndReplace(beginTag, endTag, matchSourceTags, matchSource);
        matchTarget = addAndReplace(beginTag, endTag, matchTargetTags, matchTarget);

        // The lists are edited in place to follow the strings: the old first tag gives way to the
        // begin clone and the end clone goes last, so the delegate sees the tags in the same order
        // as the rewritten text.
        matchSourceTags.remove(0);
        matchSourceTags.add(0, getBeginTag());
        matchSourceTags.add(matchSourceTags.size(), getEndTag());
        matchTargetTags.remove(0);
        matchTargetTags.add(0, getBeginTag());
        matchTargetTags.add(matchTargetTags.size(), getEndTag());

        getSameNumberOfTagsApplier().apply(resultMatchSource,
                                           matchTarget,
                                           queryTags,
                                           matchSourceTags,
                                           matchTargetTags,
                                           _targetLanguage);
        // The delegate's corrected strings become this applier's result, and getNewTargetTags
        // reads from it as well.
        setCorrectedSource(getSameNumberOfTagsApplier().getCorrectedSource());
        setCorrectedTarget(getSameNumberOfTagsApplier().getCorrectedTarget());
    }

    @Override
    public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
            final List<Tag> matchSourceTags, final List<Tag> matchTargetTags, final Locale locale) {
        setTargetLanguage(locale);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return getSameNumberOfTagsApplier().getNewTargetTags();
    }

    /**
     * Returns the content with its first tag's replacement text swapped for the begin tag's and
     * the end tag's text appended. When neither id nor rid needs changing, the query tags' own
     * replacement texts are used; otherwise both get numbers above the list's maxima.
     */
    private String addAndReplace(final Tag beginTag, final Tag endTag, final List<Tag> tags, String content) {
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
        // Worked example: with a max id of 3 and a max rid of 2, the begin tag gets id 4 and the
        // end tag id 5, both with rid 3. Without renumbering these values are computed but unused.
        maxId++;
        maxRid++;
        String beginContent = !shouldChangeId && !shouldChangeRid ? beginTag.getReplacementContent()
                : replaceContent(beginTag, maxId, maxRid);
        maxId++;
        String endContent = !shouldChangeId && !shouldChangeRid ? endTag.getReplacementContent()
                : replaceContent(endTag, maxId, maxRid);

        // A null content is passed to the clones when nothing was renumbered.
        if (!shouldChangeId && !shouldChangeRid) {
            setBeginTag(beginTag, null);
            setEndTag(endTag, null);
        } else {
            setBeginTag(beginTag, beginContent);
            setEndTag(endTag, endContent);
        }

        // Replace the first tag with the begin tag and append the end tag
        return replace(content,
                       tags.get(0)
                           .getReplacementContent(),
                       beginContent) + endContent;
    }

    private Tag getBeginTag() {
        return _beginTag;
    }

    private Tag getEndTag() {
        return _endTag;
    }

    private void setBeginTag(final Tag beginTag, final String content) {
        if (_beginTag == null) {
            _beginTag = cloneTag(beginTag, content);
        }
    }

    private void setEndTag(final Tag endTag, final String content) {
        if (_endTag == null) {
            _endTag = cloneTag(endTag, content);
        }
    }
}
