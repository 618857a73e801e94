/*
 * Rewrites a translation-memory match so that the query's standalone tag sits at the end of both
 * source and target, and publishes the results through the inherited corrected-source and
 * corrected-target setters. `apply` copies the strings into fields and picks an inner applier by
 * `isCJKTarget()`. The chosen applier rewrites those fields in place, and `apply` then reads them
 * back. The Western path strips every match tag and appends the first query tag. The CJK path may
 * instead swap a match tag's content for the query tag, and can rebuild trailing punctuation
 * through the two `PunctuationAppender`s.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddStandaloneTagAtEndApplier extends AbstractCorrectionRuleApplier {

	/**
	 * Working copies of the match strings, overwritten step by step by the inner appliers and read
	 * back once they finish.
	 */
	private String _matchSource;

	private String _matchTarget;

	/**
	 * The caller's query tag list itself, not a copy, is handed back as the new target tags.
	 */
	private List<Tag> _newTargetTags;

	/**
	 * Used only on the CJK path, which resets it on each call, as it does `_tgtAppender`.
	 */
	private PunctuationAppender _srcAppender;

	/**
	 * Hold any punctuation marks that have been removed.
	 */
	private PunctuationAppender _tgtAppender = new PunctuationAppender();

	public AddStandaloneTagAtEndApplier() {
		_srcAppender = new PunctuationAppender();
	}

	@Override
	public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
			final List<Tag> matchSourceTags, final List<Tag> matchTargetTags) {
		_matchSource = matchSource;
		_matchTarget = matchTarget;
		_newTargetTags = queryTags;

		// A new inner applier is built per call, so state such as
		// `CJKApplier._shouldCopyPunctuation` starts at false each time.
		Applier applier = isCJKTarget() ? new CJKApplier() : new WesternEuropeApplier();
		applier.apply(queryTags, matchSourceTags, matchTargetTags);

		setCorrectedSource(_matchSource);
		setCorrectedTarget(_matchTarget);

		// The caller's match tag lists are emptied once their content has been merged into the
		// corrected strings.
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

	private interface Applier {
		void apply(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags);
	}

	private class WesternEuropeApplier implements Applier {
		@Override
		public void apply(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
			_matchSource = removeAllContent(_matchSource, matchSourceTags);
			_matchTarget = removeAllContent(_matchTarget, matchTargetTags);

			// `clearTMMatchAtEnd()` must run here, after tag removal, because it both trims the
			// strings and returns the trimmed run that `shouldAddPunctuation` judges.
			boolean shouldCopyPunctuation = shouldAddPunctuation(clearTMMatchAtEnd(), List.of(), false, List.of());
			// Only the first query tag is used, so an empty query list throws
			// IndexOutOfBoundsException.
			Tag t = queryTags.get(0);
			_matchSource = _matchSource + (shouldCopyPunctuation ? t.getReplacementContent() : t.getContent());
			_matchTarget = _matchTarget + (shouldCopyPunctuation ? t.getReplacementContent() : t.getContent());
		}

		/**
		 * Cuts the trailing non-letter run from the source, and from the target either that same
		 * run or its `getWWS` form, whichever the target ends with. It returns the source run, or
		 * an empty string when there was none.
		 */
		private String clearTMMatchAtEnd() {
			String atEnd = getNonLettersAtEnd(_matchSource);
			if (StringUtils.isNotEmpty(atEnd)) {
				_matchSource = _matchSource.substring(0, _matchSource.length() - atEnd.length());
				// The target is left untouched when the run is at least as long as the whole
				// target.
				if (atEnd.length() < _matchTarget.length()) {
					if (_matchTarget.endsWith(atEnd)) {
						_matchTarget = _matchTarget.substring(0, _matchTarget.length() - atEnd.length());
					} else {
						String temp = _tgtAppender.getWWS(atEnd);
						if (_matchTarget.endsWith(temp)) {
							_matchTarget = _matchTarget.substring(0, _matchTarget.length() - temp.length());
						}
					}
				}
			}

			return atEnd;
		}
	}

	private class CJKApplier implements Applier {
		/**
		 * Stays false unless `addContentAtEndOfSource` runs, so a target appended after the source
		 * took the replace branch gets the plain tag content.
		 */
		private boolean _shouldCopyPunctuation;

		@Override
		public void apply(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
			Tag queryTag = queryTags.get(0);

			_tgtAppender.reset();
			_srcAppender.reset();

			// Source must be corrected first, since it sets the punctuation flag the target path
			// reads.
			correctSource(queryTag, matchSourceTags);
			correctTarget(queryTag, matchTargetTags);
		}

		private void addContentAtEndOfSource(Tag queryTag) {
			String contentAtEnd = getNonLettersAtEnd(_matchSource);
			_shouldCopyPunctuation = shouldAddPunctuation(contentAtEnd, List.of(), false, List.of());
			// The trailing run is dropped either way; it comes back only through the appender when
			// punctuation is copied.
			_matchSource = _matchSource.substring(0, _matchSource.length() - contentAtEnd.length());

			if (_shouldCopyPunctuation) {
				// The appender is primed with the removed characters so `appendAtEnd` can wrap the
				// tag's before and after parts.
				_srcAppender.setTargetEndChars(contentAtEnd, List.of(queryTag));
				_matchSource = _matchSource + _srcAppender.appendAtEnd(queryTag.getBeforeTag(), true)
						+ queryTag.getContent()
						+ _srcAppender.appendAtEnd(queryTag.getAfterTag(), true);
			} else {
				_matchSource = _matchSource + queryTag.getContent();
			}
		}

		private void addContentAtEndOfTarget(Tag queryTag) {
			String contentAtEnd = getNonLettersAtEnd(_matchTarget);
			_matchTarget = _matchTarget.substring(0, _matchTarget.length() - contentAtEnd.length());

			if (_shouldCopyPunctuation) {
				_tgtAppender.setTargetEndChars(contentAtEnd, List.of(queryTag));
				_matchTarget = _matchTarget + _tgtAppender.appendAtEnd(queryTag.getBeforeTag(), true)
						+ queryTag.getContent()
						+ _tgtAppender.appendAtEnd(queryTag.getAfterTag(), true);
			} else {
				_matchTarget = _matchTarget + queryTag.getContent();
			}
		}

		private void correctSource(Tag queryTag, List<Tag> matchSourceTags) {
			if (matchSourceTags.size() > 0) {
				// When the last match tag has position 1, its content is swapped for the query
				// tag's instead of appending at the end.
				if (matchSourceTags.get(matchSourceTags.size() - 1).getPosition() == 1) {
					Tag replace = matchSourceTags.get(matchSourceTags.size() - 1);
					// Every tag sharing the last tag's id is dropped first, so `removeAllContent`
					// keeps that content while stripping the others.
					matchSourceTags.removeIf(t -> t.getId().equals(replace.getId()));
					_matchSource = removeAllContent(_matchSource, matchSourceTags);
					// `String.replace` swaps every occurrence of the old content, not just the
					// last one.
					_matchSource = _matchSource.replace(replace.getContent(),
							queryTag.getContent());
				} else {
					_matchSource = removeAllContent(_matchSource, matchSourceTags);
					addContentAtEndOfSource(queryTag);
				}
			} else {
				addContentAtEndOfSource(queryTag);
			}
		}

		private void correctTarget(Tag queryTag, List<Tag> matchTargetTags) {
			if (matchTargetTags.size() > 0) {
				if (matchTargetTags.get(matchTargetTags.size() - 1).getPosition() == 1) {
					Tag replace = matchTargetTags.get(matchTargetTags.size() - 1);
					matchTargetTags.removeIf(t -> t.getId().equals(replace.getId()));
					_matchTarget = removeAllContent(_matchTarget, matchTargetTags);
					_matchTarget = _matchTarget.replace(replace.getContent(),
							queryTag.getContent());
				} else if (matchTargetTags.size() == 1) {
					_matchTarget = _matchTarget
							.replace(matchTargetTags.get(0).getContent(), queryTag.getContent());
				} else {
					_matchTarget = removeAllContent(_matchTarget, matchTargetTags);
					addContentAtEndOfTarget(queryTag);
				}
			} else {
				addContentAtEndOfTarget(queryTag);
			}
		}
	}
}
