package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

/**
 * Applies the add-more-surrounding-tags correction rule
 */
public class AddMoreSurroundingTagsApplier extends AbstractCorrectionRuleApplier {

    /**
     * Source of the match being corrected
     */
    private String _matchSource;

    /**
     * Target of the match being corrected
     */
    private String _matchTarget;

    /**
     * Copy of the query tags
     */
    private List<Tag> _newTargetTags;

    /**
     * Used for store punctuation located at the beginning and end of query source and match source
     */
    private PunctuationAppender _srcAppender;

    /**
     * Used for store punctuation located at the beginning and end of query and match target
     */
    private PunctuationAppender _tgtAppender = new PunctuationAppender();

    public AddMoreSurroundingTagsApplier() {
        _srcAppender = new PunctuationAppender();
    }

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        _matchTarget = matchTarget;
        _matchSource = matchSource;
        // A shallow copy, so later changes to the caller's queryTags list do not alter what
        // getNewTargetTags returns.
        _newTargetTags = new ArrayList<>(queryTags);

        // The variant is chosen on every call from the current locale-area flag, so the
        // six-argument overload must set that flag before delegating here.
        InternalApplier applier = isDifferentLocaleArea() ? new CJKApplier() : new WesternEuropeApplier();

        applier.apply(queryTags, matchSourceTags, matchTargetTags);

        // The internal applier rewrites _matchSource and _matchTarget in place, so the results can
        // only be published after it has run.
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

    // Implementation of internal appliers

    private interface InternalApplier {
        void apply(List<Tag> queryTags, List<Tag> sourceTags, List<Tag> targetTags);
    }

    private abstract class AbstractApplier implements InternalApplier {

        boolean _shouldCopyPunctuationAtBegin = false;

        boolean _shouldCopyPunctuationAtEnd = false;

        /**
         * Leading non-letters are removed only if some tag in the list has position 0, and
         * trailing ones only if some tag has position 1. An empty list returns the text unchanged.
         */
        String stripContent(String text, List<Tag> queryTags) {
            // Position 0 marks tags at the begin, 1 tags at the end
            List<Tag> atBegin = queryTags.stream().filter(t -> t.getPosition() == 0)
                    .collect(Collectors.toList());

            List<Tag> atEnd = queryTags.stream().filter(t -> t.getPosition() == 1)
                    .collect(Collectors.toList());

            // Remove |punctuation| from the begin of source and target
            if (atBegin.size() > 0) {
                int size = getNonLettersAtBegin(text).length();
                if (size > 0) {
                    text = text.substring(size);
                }
            }

            // Remove |punctuation| from the end of source and target
            if (atEnd.size() > 0) {
                int sizeWWS = getNonLettersAtEnd(text).length();
                text = text.substring(0, text.length() - sizeWWS);
            }

            return text;
        }

    }

    private class WesternEuropeApplier extends AbstractApplier {

        @Override
        public void apply(List<Tag> queryTags, List<Tag> sourceTags, List<Tag> targetTags) {
            // Existing match tags are removed before the query tags are added, so the old and new
            // tags never coexist.
            _matchSource = removeAllContent(_matchSource, sourceTags);
            _matchTarget = removeAllContent(_matchTarget, targetTags);

            correctSource(queryTags, sourceTags);
            // Must run after correctSource, because the target reuses the punctuation flags
            // computed there from the source.
            correctTarget(queryTags);
        }

        private void correctSource(List<Tag> queryTags, List<Tag> sourceTags) {
            // Captured before stripContent, because stripping removes exactly these characters.
            final String punctuationAtBeginSrc = getNonLettersAtBegin(_matchSource);
            final String punctuationAtEndSrc = getNonLettersAtEnd(_matchSource);

            _matchSource = stripContent(_matchSource, queryTags);

            List<Tag> atBegin = queryTags.stream()
                    .filter(t -> t.getPosition() == 0)
                    .collect(Collectors.toList());

            List<Tag> atEnd = queryTags.stream()
                    .filter(t -> t.getPosition() == 1)
                    .collect(Collectors.toList());

            // Add tags at the end of source
            _shouldCopyPunctuationAtBegin = shouldAddPunctuation(punctuationAtEndSrc, sourceTags, false, queryTags);

            for (Tag t : atEnd) {
                _matchSource += _shouldCopyPunctuationAtBegin
                        ? t.getReplacementContent() : t.getContent();
            }

            // Add tags at the begin of source
            _shouldCopyPunctuationAtEnd = shouldAddPunctuation(punctuationAtBeginSrc, sourceTags, true, queryTags);
            // Begin tags are prepended in reverse so they keep list order. For [A, B], B is added
            // first, then A, giving A B text.
            for (int index = atBegin.size() - 1; index >= 0; index--) {
                Tag queryTag = atBegin.get(index);
                _matchSource = (_shouldCopyPunctuationAtEnd
                        ? queryTag.getReplacementContent() : queryTag.getContent()) + _matchSource;
            }
        }

        private void correctTarget(List<Tag> queryTags) {
            _matchTarget = stripContent(_matchTarget, queryTags);

            List<Tag> atBegin = queryTags.stream()
                    .filter(t -> t.getPosition() == 0)
                    .collect(Collectors.toList());

            List<Tag> atEnd = queryTags.stream()
                    .filter(t -> t.getPosition() == 1)
                    .collect(Collectors.toList());

            // Add query tags at the end of target
            for (Tag t : atEnd) {
                _matchTarget += _shouldCopyPunctuationAtBegin
                        ? t.getReplacementContent() : t.getContent();
            }

            // Add query tags at the begin of target
            for (int index = atBegin.size() - 1; index >= 0; index--) {
                Tag queryTag = atBegin.get(index);
                _matchTarget = (_shouldCopyPunctuationAtEnd
                        ? queryTag.getReplacementContent() : queryTag.getContent()) + _matchTarget;
            }
        }
    }

    /**
     * <p>
     * Modified behavior for CJK area.
     * </p>
     */
    private class CJKApplier extends AbstractApplier {

        @Override
        public void apply(List<Tag> queryTags, List<Tag> sourceTags, List<Tag> targetTags) {
            // Only the source loses its tags here. The target tags are removed later, and only on
            // the surrounding path.
            _matchSource = removeAllContent(_matchSource, sourceTags);

            // The appenders are instance fields reused across calls, so state from an earlier
            // apply must be cleared.
            _tgtAppender.reset();
            _srcAppender.reset();

            correctSource(queryTags, sourceTags);
            correctTarget(queryTags, targetTags);
        }

        /**
         * An empty list counts as surrounding. Any tag at position -1 sends the target to the
         * not-surrounding path.
         */
        private boolean areTargetTagsSurrounding(List<Tag> targetTags) {
            for (Tag t : targetTags) {
                // Position -1 marks a tag that is neither at the begin nor at the end
                if (t.getPosition() == -1) {
                    return false;
                }
            }
            return true;
        }

        /**
         * With a length of 10, a begin size of 2 and an end size of 3, the end index is 7. Since 7
         * > 2 and 10 > 5, the text becomes substring(2, 7).
         */
        private boolean canStrip(int begin, int end, int textLength) {
            return end > begin && textLength > (begin + (textLength - end));
        }

        private void correctSource(List<Tag> queryTags, List<Tag> sourceTags) {
            // Measured before stripping, because stripContent removes these characters and the
            // appender needs them.
            String atEndSource = getNonLettersAtEnd(_matchSource);
            String atBeginSource = getNonLettersAtBegin(_matchSource);

            // Initialize source appender
            _srcAppender.setTargetBeginChars(atBeginSource, queryTags);
            _srcAppender.setTargetEndChars(atEndSource, queryTags);

            // Unlike the western variant, the sides to strip are decided by the positions of the
            // match source tags, not the query tags.
            _matchSource = stripContent(_matchSource, sourceTags);

            // Remove query begin / end punctuation only when match source doesn't have tags
            if (sourceTags.isEmpty() && canStrip(_srcAppender.getQueryBeginSize(),
                    _matchSource.length() - _srcAppender.getQueryEndSize(), _matchSource.length())) {
                _matchSource = _matchSource.substring(_srcAppender.getQueryBeginSize(),
                        _matchSource.length() - _srcAppender.getQueryEndSize());
            }

            List<Tag> atBegin = queryTags.stream()
                    .filter(t -> t.getPosition() == 0)
                    .toList();

            List<Tag> atEnd = queryTags.stream()
                    .filter(t -> t.getPosition() == 1)
                    .toList();

            // Add query tags at the END of source
            _shouldCopyPunctuationAtEnd = shouldAddPunctuation(atEndSource, sourceTags, true, queryTags);

            for (int index = 0; index < atEnd.size(); index++) {
                Tag t = atEnd.get(index);
                // Only the last end tag passes true for its after-tag punctuation.
                String content = _shouldCopyPunctuationAtEnd
                        ? _srcAppender.appendAtEnd(t.getBeforeTag(), false) + t.getContent()
                                + _srcAppender.appendAtEnd(t.getAfterTag(), index == atEnd.size() - 1)
                        : t.getContent();
                _matchSource += content;
            }

            // Add query tags at the BEGIN of source
            _shouldCopyPunctuationAtBegin = shouldAddPunctuation(atBeginSource, sourceTags, false, queryTags);

            // Reverse order keeps the begin tags in list order. Index 0 is prepended last and is
            // the only one passing true.
            for (int index = atBegin.size() - 1; index >= 0; index--) {
                Tag queryTag = atBegin.get(index);

                String content = _shouldCopyPunctuationAtBegin
                        ? _srcAppender.appendAtBegin(queryTag.getBeforeTag(), false)
                                + queryTag.getContent()
                                + _srcAppender.appendAtBegin(queryTag.getAfterTag(), index == 0)
                        : queryTag.getContent();

                _matchSource = content + _matchSource;
            }
        }

        /**
         * Relies on the flags set by correctSource, so it must be called after it.
         */
        private void correctTarget(List<Tag> queryTags, List<Tag> targetTags) {
            if (areTargetTagsSurrounding(targetTags)) {
                correctTargetWhenTagsAreSurrounding(queryTags, targetTags);
            } else {
                correctTargetWhenTagsAreNotSurrounding(queryTags, targetTags);
            }
        }

        private void correctTargetWhenTagsAreNotSurrounding(List<Tag> queryTags, List<Tag> targetTags) {
            // Replace target tags with query tags when both lists have the same size
            if (queryTags.size() == targetTags.size()) {
                for (int i = 0; i < queryTags.size(); i++) {
                    _matchTarget = _matchTarget.replace(targetTags.get(i).getContent(), queryTags.get(i).getContent());
                }
            } else {
                // Otherwise append the query tags together with punctuations
                correctTargetWhenTagsAreSurrounding(queryTags, targetTags);
            }
        }

        private void correctTargetWhenTagsAreSurrounding(List<Tag> queryTags, List<Tag> targetTags) {
            // Reached from both paths, so the target tags are always removed before the query tags
            // are placed.
            _matchTarget = removeAllContent(_matchTarget, targetTags);

            String atEndTarget = getNonLettersAtEnd(_matchTarget);
            String atBeginTarget = getNonLettersAtBegin(_matchTarget);

            // Strip punctuation at the positions of the match target tags
            _matchTarget = stripContent(_matchTarget, targetTags);

            // Initialize target appender
            _tgtAppender.setTargetEndChars(atEndTarget, queryTags);
            _tgtAppender.setTargetBeginChars(atBeginTarget, queryTags);

            // Remove query begin / end punctuation only when match target doesn't have
            // tags
            if (targetTags.isEmpty() && canStrip(_tgtAppender.getQueryBeginSize(),
                    _matchTarget.length() - _tgtAppender.getQueryEndSize(), _matchTarget.length())) {
                _matchTarget = _matchTarget.substring(_tgtAppender.getQueryBeginSize(),
                        _matchTarget.length() - _tgtAppender.getQueryEndSize());
            }

            List<Tag> atBegin = queryTags.stream()
                    .filter(t -> t.getPosition() == 0)
                    .toList();

            List<Tag> atEnd = queryTags.stream()
                    .filter(t -> t.getPosition() == 1)
                    .toList();

            // Add query tags at the END of target
            for (int index = 0; index < atEnd.size(); index++) {
                Tag t = atEnd.get(index);
                String content = _shouldCopyPunctuationAtEnd
                        ? _tgtAppender.appendAtEnd(t.getBeforeTag(), false) + t.getContent()
                                + _tgtAppender.appendAtEnd(t.getAfterTag(), index == atEnd.size() - 1)
                        : t.getContent();
                _matchTarget += content;
            }

            // Add query tags at the BEGIN of target
            for (int index = atBegin.size() - 1; index >= 0; index--) {
                Tag queryTag = atBegin.get(index);

                String content = _shouldCopyPunctuationAtBegin
                        ? _tgtAppender.appendAtBegin(queryTag.getBeforeTag(), false)
                                + queryTag.getContent()
                                + _tgtAppender.appendAtBegin(queryTag.getAfterTag(), index == 0)
                        : queryTag.getContent();

                _matchTarget = content + _matchTarget;
            }
        }
    }
}
