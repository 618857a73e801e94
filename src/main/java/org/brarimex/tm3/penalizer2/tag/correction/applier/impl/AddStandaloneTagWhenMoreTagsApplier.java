/*
 * Inserts one query tag, the first if `_begin` else the last, at the front or end of both the
 * match source and target, then completes the correction by delegating to the same-number-of-tags
 * applier. The tag clone made during the source insertion goes into both match tag lists. The
 * delegate then receives lists with one more tag, plus the extended strings. Its corrected strings
 * become this applier's results.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddStandaloneTagWhenMoreTagsApplier extends AbstractCorrectionRuleApplier {

	private boolean _begin;

	private List<Tag> _newTargetTags;

	private Tag _tag;

	public AddStandaloneTagWhenMoreTagsApplier(boolean begin) {
		_begin = begin;
	}

	@Override
	public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags, final List<Tag> matchSourceTags, final List<Tag> matchTargetTags) {
		// Cleared each call so `setTag` can capture a fresh clone.
		_tag = null;
		_newTargetTags = queryTags;

		initSameApplier();

		Tag beginTag = queryTags.get(0);
		Tag endTag = queryTags.get(queryTags.size() - 1);
		// Source is handled first, so its `setTag` call fixes the clone; the target's call is
		// ignored.
		String matchSourceN = add(matchSource, _begin ? beginTag : endTag, matchSourceTags);
		String matchTargetN = add(matchTarget, _begin ? beginTag : endTag, matchTargetTags);

		if (_begin) {
			// The same clone object is inserted into both lists.
			matchSourceTags.add(0, getTag());
			matchTargetTags.add(0, getTag());
		} else {
			matchSourceTags.add(matchSourceTags.size(), getTag());
			matchTargetTags.add(matchTargetTags.size(), getTag());
		}

		getSameNumberOfTagsApplier().apply(matchSourceN, matchTargetN, queryTags, matchSourceTags, matchTargetTags);

		setCorrectedSource(getSameNumberOfTagsApplier().getCorrectedSource());
		setCorrectedTarget(getSameNumberOfTagsApplier().getCorrectedTarget());
	}

	@Override
	public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags, final List<Tag> matchSourceTags, final List<Tag> matchTargetTags, final Locale locale) {
		setTargetLanguage(locale);
		apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
	}

	@Override
	public List<Tag> getNewTargetTags() {
		return _newTargetTags;
	}

	/**
	 * Keeps only the first clone made since `_tag` was last nulled.
	 */
	public void setTag(Tag tag, String content) {
		if (_tag == null) {
			_tag = cloneTag(tag, content);
		}
	}

	private String add(String content, Tag tag, List<Tag> matchTags) {
		boolean shouldChangeId = shouldChangeId(matchTags, tag);

		int maxId = 0;
		if (shouldChangeId) {
			maxId = findMaxId(matchTags);
		}
		// If `findMaxId` returns 4, the new tag id is 5; without an id change `maxId` ends at 1
		// and is unused.
		maxId++;

		String replace = shouldChangeId ? replaceContent(tag, maxId, -1) : tag.getContent();

		if (shouldChangeId) {
			setTag(tag, replace);
		} else {
			setTag(tag, null);
		}

		return _begin ? (replace + content) : (content + replace);
	}

	private Tag getTag() {
		return _tag;
	}
}
