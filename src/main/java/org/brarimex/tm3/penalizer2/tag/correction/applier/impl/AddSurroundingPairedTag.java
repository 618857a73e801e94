/*
 * Wraps the match source and target in the first two query tags, treated as an opening and a
 * closing paired tag. `apply` strips the existing match tag content, picks a Western or CJK inner
 * applier, and finally publishes the strings and empties the match tag lists. Both appliers first
 * decide from the source's leading and trailing non-letter runs whether punctuation should go with
 * the tags. They then strip those runs and wrap the text. For the source, and the Western target,
 * a flagged end uses `getReplacementContent()` instead of `getContent()`. The CJK target instead
 * rebuilds the punctuation from what `_converter` recorded while stripping.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddSurroundingPairedTag extends AbstractCorrectionRuleApplier {

	private PunctuationAppender _converter = new PunctuationAppender();

	private String _matchSource;

	private String _matchTarget;

	private List<Tag> _newTargetTags;

	@Override
	public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
			final List<Tag> matchSourceTags, final List<Tag> matchTargetTags) {
		// Stripping happens before the inner applier runs, so the punctuation checks see text
		// without old tags.
		_matchSource = removeAllContent(matchSource, matchSourceTags);
		_matchTarget = removeAllContent(matchTarget, matchTargetTags);
		_newTargetTags = queryTags;

		InternalApplier applier = isCJKTarget() ? new CJKApplier() : new WesternEuropeApplier();
		applier.apply(queryTags, matchSourceTags, matchTargetTags);

		setCorrectedSource(_matchSource);
		setCorrectedTarget(_matchTarget);

		matchSourceTags.clear();
		matchTargetTags.clear();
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

	private interface InternalApplier {
		void apply(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags);
	}

	private abstract class AbstractApplier implements InternalApplier {
		/**
		 * Set by the subclass `apply` before `stripPunctuation` runs, since stripping removes the
		 * runs these flags are judged from.
		 */
		boolean _shouldAddPunctuationAtBegin = false;

		boolean _shouldAddPunctuationAtEnd = false;

		void correctSource(List<Tag> queryTags) {
			Tag beginTag = queryTags.get(0);
			// Index 1 requires at least two query tags, otherwise IndexOutOfBoundsException.
			Tag endTag = queryTags.get(1);

			String beginContent = _shouldAddPunctuationAtBegin ? beginTag.getReplacementContent() : beginTag.getContent();
			String endContent = _shouldAddPunctuationAtEnd ? endTag.getReplacementContent() : endTag.getContent();

			_matchSource = beginContent + _matchSource + endContent;
		}

		/**
		 * The end is trimmed before the beginning. For example, if "(Hi)" reports ")" at the end,
		 * it becomes "(Hi", and then "(" is cut to leave "Hi". Source runs are discarded, while
		 * target runs are recorded in `_converter` for the CJK path.
		 */
		void stripPunctuation(final List<Tag> queryTags) {
			_converter.reset();

			String atEnd = getNonLettersAtEnd(_matchSource);
			String atEndTarget = getNonLettersAtEnd(_matchTarget);
			if (StringUtils.isNotEmpty(atEnd)) {
				_matchSource = _matchSource.substring(0, _matchSource.length() - atEnd.length());
			}
			if (StringUtils.isNotEmpty(atEndTarget)) {
				_converter.setTargetEndChars(atEndTarget, queryTags);
				_matchTarget = _matchTarget.substring(0, _matchTarget.length() - atEndTarget.length());
			}
			String atBegin = getNonLettersAtBegin(_matchSource);
			if (StringUtils.isNotEmpty(atBegin)) {
				_matchSource = _matchSource.substring(atBegin.length());
			}
			String atBeginTarget = getNonLettersAtBegin(_matchTarget);
			if (StringUtils.isNotEmpty(atBeginTarget)) {
				_matchTarget = _matchTarget.substring(atBeginTarget.length());
				_converter.setTargetBeginChars(atBeginTarget, queryTags);
			}
		}
	}

	private class WesternEuropeApplier extends AbstractApplier {
		@Override
		public void apply(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
			_shouldAddPunctuationAtEnd = shouldAddPunctuation(getNonLettersAtEnd(_matchSource), matchSourceTags, true, queryTags);
			_shouldAddPunctuationAtBegin = shouldAddPunctuation(getNonLettersAtBegin(_matchSource), matchSourceTags, false,
					queryTags);

			stripPunctuation(queryTags);

			correctSource(queryTags);
			correctTarget(queryTags);
		}

		private void correctTarget(List<Tag> queryTags) {
			Tag beginTag = queryTags.get(0);
			Tag endTag = queryTags.get(1);

			String beginContent = _shouldAddPunctuationAtBegin ? beginTag.getReplacementContent() : beginTag.getContent();
			String endContent = _shouldAddPunctuationAtEnd ? endTag.getReplacementContent() : endTag.getContent();

			_matchTarget = beginContent + _matchTarget + endContent;
		}
	}

	private class CJKApplier extends AbstractApplier {
		@Override
		public void apply(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
			_shouldAddPunctuationAtEnd = shouldAddPunctuation(getNonLettersAtEnd(_matchSource), matchSourceTags, true, queryTags);
			_shouldAddPunctuationAtBegin = shouldAddPunctuation(getNonLettersAtBegin(_matchSource), matchSourceTags, false,
					queryTags);

			stripPunctuation(queryTags);

			correctSource(queryTags);
			correctTarget(queryTags);
		}

		private void correctTarget(List<Tag> queryTags) {
			Tag beginTag = queryTags.get(0);
			Tag endTag = queryTags.get(1);

			// Each side is rebuilt from the `_converter`'s recorded punctuation around the tag's
			// before and after parts, with `false` for the before part and `true` for the after
			// part.
			String beginContent = _shouldAddPunctuationAtBegin ? (_converter.appendAtBegin(beginTag.getBeforeTag(), false)
					+ beginTag.getContent() + _converter.appendAtBegin(beginTag.getAfterTag(), true)) : beginTag.getContent();
			String endContent = _shouldAddPunctuationAtEnd ? (_converter.appendAtEnd(endTag.getBeforeTag(), false)
					+ endTag.getContent() + _converter.appendAtEnd(endTag.getAfterTag(), true)) : endTag.getContent();

			_matchTarget = beginContent + _matchTarget + endContent;
		}
	}
}
