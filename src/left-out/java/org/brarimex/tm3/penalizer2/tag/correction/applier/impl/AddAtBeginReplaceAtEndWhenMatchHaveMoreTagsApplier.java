/*
 * Adds the query's first tag in front of the match and puts the query's last tag in place of the
 * match's last tag, in both match source and target. addAndReplace rewrites each string and
 * records cloned begin and end tags. apply then changes the tag lists the same way and passes
 * everything to a fresh SameNumberOfTagsApplier, whose corrected source, corrected target and new
 * target tags become this applier's results.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddAtBeginReplaceAtEndWhenMatchHaveMoreTagsApplier
		extends AbstractCorrectionRuleApplier {

	private Tag _beginTag;
	private Tag _endTag;

	@Override
	public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
			List<Tag> matchTargetTags) {
		// Reset so that the tags recorded during the source pass are kept; the target pass cannot
		// overwrite them, because setBeginTag and setEndTag only set a null field.
		_beginTag = null;
		_endTag = null;
		initializeSApplier();
		Tag beginTag = queryTags.get(0);
		Tag endTag = queryTags.get(queryTags.size() - 1);
		matchSource = addAndReplace(beginTag, endTag, matchSourceTags, matchSource);
		matchTarget = addAndReplace(beginTag, endTag, matchTargetTags, matchTarget);
		// Changes the caller's lists in place: the begin tag goes first, and the last match tag is
		// swapped for the end tag.
		matchSourceTags.add(0, getBeginTag());
		matchSourceTags.remove(matchSourceTags.size() - 1);
		matchSourceTags.add(matchSourceTags.size(), getEndTag());
		matchTargetTags.add(0, getBeginTag());
		matchTargetTags.remove(matchTargetTags.size() - 1);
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

	public Tag getBeginTag() {
		return _beginTag;
	}

	@Override
	public List<Tag> getNewTargetTags() {
		// Valid only after apply, which creates the delegate.
		return getSameNumberOfTagsApplier().getNewTargetTags();
	}

	/**
	 * Ids are shifted only when the begin or end query tag's id, or a paired begin tag's rid,
	 * already occurs among the match tags. The new ids then start above the current maximum. For
	 * example, match ids 1 and 2 with begin id 1 give begin id 3 and end id 4, and both tags get
	 * the highest rid plus one.
	 */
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
		maxId++;
		maxRid++;
		String beginContent = (!shouldChangeId && !shouldChangeRid) ? beginTag.getReplacementContent()
				: replaceContent(beginTag, maxId, maxRid);
		maxId++;
		String endContent = (!shouldChangeId && !shouldChangeRid) ? endTag.getReplacementContent()
				: replaceContent(endTag, maxId, maxRid);
		// With no change, null content makes cloneTag return the query tags themselves.
		if (!shouldChangeId && !shouldChangeRid) {
			setBeginTag(beginTag, null);
			setEndTag(endTag, null);
		} else {
			setBeginTag(beginTag, beginContent);
			setEndTag(endTag, endContent);
		}
		// The begin markup is prepended, and only the last occurrence of the last match tag's
		// markup is replaced by the end markup.
		return beginContent
				+ replace(content, tags.get(tags.size() - 1).getReplacementContent(), endContent);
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
