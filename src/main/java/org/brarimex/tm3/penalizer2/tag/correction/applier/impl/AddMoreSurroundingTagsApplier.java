/*
 * Rewrites a match's source and target strings so the query's begin tags (position 0) and end tags
 * (position 1) wrap them, choosing between two inner strategies by whether the target is CJK. The
 * outer apply stores both strings in _matchSource and _matchTarget, and the non-static inner
 * appliers read and overwrite those fields. It then passes the results to setCorrectedSource and
 * setCorrectedTarget. In each strategy the source must be corrected before the target, because
 * correctSource sets the two punctuation flags that the target step reads.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddMoreSurroundingTagsApplier extends AbstractCorrectionRuleApplier {

    /**
     * Strategy contract: implementations return nothing and work only by side effect on the outer
     * instance's _matchSource and _matchTarget fields.
     */
    private interface InternalApplier {

        void apply(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags);
    }

    /**
     * Strategy for non-CJK targets: it strips both strings by the query's tags and then wraps them
     * in each tag's replacement content or plain content, depending on the punctuation flags.
     */
    private class WesternEuropeApplier extends AbstractApplier {

        private WesternEuropeApplier() {
            super();
        }

        @Override
        public void apply(final List<Tag> queryTags, final List<Tag> matchSourceTags,
                final List<Tag> matchTargetTags) {
            // Both strings lose the match's own tag content first, so the non-letter edges
            // measured next belong to the bare text.
            _matchSource = removeAllContent(_matchSource, matchSourceTags);
            _matchTarget = removeAllContent(_matchTarget, matchTargetTags);

            // correctSource must run first, since it sets _shouldCopyPunctuationAtBegin/End, which
            // correctTarget only reads.
            correctSource(queryTags, matchSourceTags);
            correctTarget(queryTags);
        }

        private void correctSource(final List<Tag> queryTags, final List<Tag> matchSourceTags) {
            // The edges are captured before stripContent cuts them, because shouldAddPunctuation
            // still needs them afterwards.
            final String punctuationAtBeginSrc = getNonLettersAtBegin(_matchSource);
            final String punctuationAtEndSrc = getNonLettersAtEnd(_matchSource);
            _matchSource = stripContent(_matchSource, queryTags);

            final List<Tag> atBegin = queryTags.stream().filter(t -> t.getPosition() == 0).collect(Collectors.toList());
            final List<Tag> atEnd = queryTags.stream().filter(t -> t.getPosition() == 1).collect(Collectors.toList());

            _shouldCopyPunctuationAtEnd = shouldAddPunctuation(punctuationAtEndSrc, matchSourceTags, false,
                    queryTags);

            // End tags are appended in list order: with atEnd [A, B] and text "x", the result is
            // "xAB".
            for (Tag t : atEnd) {
                _matchSource +=
                        _shouldCopyPunctuationAtEnd ? t.getReplacementContent() : t.getContent();
            }

            _shouldCopyPunctuationAtBegin = shouldAddPunctuation(punctuationAtBeginSrc, matchSourceTags, true,
                    queryTags);

            // Iterating backwards while prepending keeps list order: with atBegin [A, B], B gives
            // "Bx" and then A gives "ABx".
            for (int index = atBegin.size() - 1; index >= 0; index--) {
                final Tag queryTag = atBegin.get(index);
                _matchSource =
                        (_shouldCopyPunctuationAtBegin ? queryTag.getReplacementContent()
                                : queryTag.getContent())
                                + _matchSource;
            }
        }

        /**
         * Uses the flags left by correctSource instead of measuring the target's own punctuation.
         */
        private void correctTarget(final List<Tag> queryTags) {
            _matchTarget = stripContent(_matchTarget, queryTags);

            final List<Tag> atBegin = queryTags.stream().filter(t -> t.getPosition() == 0).collect(Collectors.toList());
            final List<Tag> atEnd = queryTags.stream().filter(t -> t.getPosition() == 1).collect(Collectors.toList());

            for (Tag t : atEnd) {
                _matchTarget += _shouldCopyPunctuationAtEnd ? t.getReplacementContent()
                        : t.getContent();
            }

            for (int index = atBegin.size() - 1; index >= 0; index--) {
                final Tag queryTag = atBegin.get(index);
                _matchTarget = (_shouldCopyPunctuationAtBegin ? queryTag.getReplacementContent()
                        : queryTag.getContent()) + _matchTarget;
            }
        }

    }

    /**
     * Strategy for CJK targets: it wraps each tag's content in before/after text produced by
     * PunctuationAppender and treats the target differently when its tags are not all at the
     * edges.
     */
    private class CJKApplier extends AbstractApplier {

        private CJKApplier() {
            super();
        }

        @Override
        public void apply(final List<Tag> queryTags, final List<Tag> matchSourceTags,
                final List<Tag> matchTargetTags) {

            // Only the source is cleaned here; the target is cleaned later, and only on the
            // surrounding path.
            _matchSource = removeAllContent(_matchSource, matchSourceTags);

            // The appenders are outer fields reused across calls, so their state is cleared before
            // each correction.
            _tgtAppender.reset();
            _srcAppender.reset();

            correctSource(queryTags, matchSourceTags);
            correctTarget(queryTags, matchTargetTags);
        }

        // A tag with position -1 sits neither at the begin nor at the end of the segment.
        private boolean areTargetTagsSurrounding(final List<Tag> matchTargetTags) {
            // An empty list counts as surrounding and returns true.
            for (Tag t : matchTargetTags) {
                if (t.getPosition() == -1) {
                    return false;
                }
            }

            return true;
        }

        private void correctSource(final List<Tag> queryTags, final List<Tag> matchSourceTags) {

            // Edges are read before stripContent removes them; the appender and
            // shouldAddPunctuation both use these values.
            final String atEndSource = getNonLettersAtEnd(_matchSource);
            final String atBeginSource = getNonLettersAtBegin(_matchSource);

            _srcAppender.setTargetBeginChars(atBeginSource, queryTags);
            _srcAppender.setTargetEndChars(atEndSource, queryTags);

            _matchSource = stripContent(_matchSource, matchSourceTags);

            final List<Tag> atBegin = queryTags.stream().filter(t -> t.getPosition() == 0).collect(Collectors.toList());
            final List<Tag> atEnd = queryTags.stream().filter(t -> t.getPosition() == 1).collect(Collectors.toList());

            _shouldCopyPunctuationAtEnd = shouldAddPunctuation(atEndSource, matchSourceTags, false, queryTags);

            // Only the after-part of the last end tag gets true, because that piece ends up
            // outermost at the end.
            for (int index = 0; index < atEnd.size(); index++) {
                final Tag t = atEnd.get(index);
                final String content = _shouldCopyPunctuationAtEnd
                        ? _srcAppender.appendAtEnd(t.getBeforeTag(), false) + t.getContent()
                                + _srcAppender.appendAtEnd(t.getAfterTag(), index == atEnd.size() - 1)
                        : t.getContent();

                _matchSource += content;
            }

            _shouldCopyPunctuationAtBegin = shouldAddPunctuation(atBeginSource, matchSourceTags, true, queryTags);

            // index == 0 is the final iteration, so true is passed for the after-part of the tag
            // prepended last, which sits nearest the text.
            for (int index = atBegin.size() - 1; index >= 0; index--) {
                final Tag queryTag = atBegin.get(index);

                final String content = _shouldCopyPunctuationAtBegin
                        ? _srcAppender.appendAtBegin(queryTag.getBeforeTag(), false) + queryTag.getContent()
                                + _srcAppender.appendAtBegin(queryTag.getAfterTag(), index == 0)
                        : queryTag.getContent();

                _matchSource = content + _matchSource;
            }
        }

        /**
         * Falls through to the pairwise path only when at least one target tag has position -1.
         */
        private void correctTarget(final List<Tag> queryTags, final List<Tag> matchTargetTags) {
            if (areTargetTagsSurrounding(matchTargetTags)) {
                correctTargetWhenTagsAreSurrounding(queryTags, matchTargetTags);
            }
            else {
                correctTargetWhenTagsAreNotSurrounding(queryTags, matchTargetTags);
            }
        }

        private void correctTargetWhenTagsAreNotSurrounding(final List<Tag> queryTags,
                final List<Tag> matchTargetTags) {
            // With equal counts, the i-th target tag's content is replaced by the i-th query tag's
            // content. String.replace changes every literal occurrence, and the replacements run
            // in sequence on the updated string.
            if (queryTags.size() == matchTargetTags.size()) {
                for (int i = 0; i < queryTags.size(); i++) {
                    _matchTarget = _matchTarget.replace(matchTargetTags.get(i).getContent(),
                            queryTags.get(i).getContent());
                }
            }
            else {
                // With unequal counts, the tags cannot be paired by index, so the target is
                // rebuilt as if its tags surrounded it.
                correctTargetWhenTagsAreSurrounding(queryTags, matchTargetTags);
            }
        }

        /**
         * Same steps as the CJK correctSource, but run on the target with _tgtAppender, reusing
         * the flags the source step chose.
         */
        private void correctTargetWhenTagsAreSurrounding(final List<Tag> queryTags, final List<Tag> matchTargetTags) {

            _matchTarget = removeAllContent(_matchTarget, matchTargetTags);

            final String atEndTarget = getNonLettersAtEnd(_matchTarget);
            final String atBeginTarget = getNonLettersAtBegin(_matchTarget);

            _matchTarget = stripContent(_matchTarget, matchTargetTags);

            _tgtAppender.setTargetEndChars(atEndTarget, queryTags);
            _tgtAppender.setTargetBeginChars(atBeginTarget, queryTags);

            final List<Tag> atBegin = queryTags.stream().filter(t -> t.getPosition() == 0).collect(Collectors.toList());
            final List<Tag> atEnd = queryTags.stream().filter(t -> t.getPosition() == 1).collect(Collectors.toList());

            for (int index = 0; index < atEnd.size(); index++) {
                final Tag t = atEnd.get(index);
                final String content = _shouldCopyPunctuationAtEnd
                        ? _tgtAppender.appendAtEnd(t.getBeforeTag(), false) + t.getContent()
                                + _tgtAppender.appendAtEnd(t.getAfterTag(), index == atEnd.size() - 1)
                        : t.getContent();

                _matchTarget += content;
            }

            for (int index = atBegin.size() - 1; index >= 0; index--) {
                final Tag queryTag = atBegin.get(index);

                final String content = _shouldCopyPunctuationAtBegin
                        ? _tgtAppender.appendAtBegin(queryTag.getBeforeTag(), false) + queryTag.getContent()
                                + _tgtAppender.appendAtBegin(queryTag.getAfterTag(), index == 0)
                        : queryTag.getContent();

                _matchTarget = content + _matchTarget;
            }
        }

    }

    /**
     * Holds the punctuation flags shared by one strategy's correctSource and correctTarget. A new
     * applier is built on each outer apply, so the flags start false every call.
     */
    private abstract class AbstractApplier implements InternalApplier {

        boolean _shouldCopyPunctuationAtBegin = false;
        boolean _shouldCopyPunctuationAtEnd = false;

        // Cuts the leading/trailing non-letter characters when tags sit at the begin/end.
        String stripContent(String text, final List<Tag> queryTags) {
            final List<Tag> atBegin = queryTags.stream().filter(t -> t.getPosition() == 0).collect(Collectors.toList());
            final List<Tag> atEnd = queryTags.stream().filter(t -> t.getPosition() == 1).collect(Collectors.toList());

            // The begin edge is cut only when it is non-empty. The end cut always runs: if
            // getNonLettersAtEnd returns 2 characters for a 6-character text, substring(0, 4) is
            // kept, and a 0-length edge leaves the text whole.
            if (atBegin.size() > 0) {
                final int size = getNonLettersAtBegin(text).length();
                if (size > 0) {
                    text = text.substring(size);
                }
            }

            if (atEnd.size() > 0) {
                final int sizeWWS = getNonLettersAtEnd(text).length();
                text = text.substring(0, text.length() - sizeWWS);
            }

            return text;
        }
    }

    /**
     * Created once per outer instance and reused across calls; only the CJK strategy resets it.
     */
    private PunctuationAppender _srcAppender;

    /**
     * Working copies set at the start of each apply and rewritten in place by the inner appliers.
     */
    private String _matchTarget;

    private String _matchSource;

    private PunctuationAppender _tgtAppender = new PunctuationAppender();

    /**
     * A fresh list holding the same Tag objects as queryTags, so later changes to the caller's
     * list do not affect it.
     */
    private List<Tag> _newTargetTags;

    public AddMoreSurroundingTagsApplier() {
        _srcAppender = new PunctuationAppender();
    }

    @Override
    public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
            final List<Tag> matchSourceTags, final List<Tag> matchTargetTags) {
        _matchTarget = matchTarget;
        _matchSource = matchSource;
        _newTargetTags = new ArrayList<>(queryTags);

        // isCJKTarget is checked here, so the locale overload must set the target language before
        // delegating.
        final InternalApplier applier = isCJKTarget() ? new CJKApplier() : new WesternEuropeApplier();

        applier.apply(queryTags, matchSourceTags, matchTargetTags);

        // The results are published only after the strategy has finished both strings.
        setCorrectedSource(_matchSource);
        setCorrectedTarget(_matchTarget);
    }

    @Override
    public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
            final List<Tag> matchSourceTags, final List<Tag> matchTargetTags, final Locale locale) {
        // The language is set first, because the delegated apply chooses its strategy from it.
        setTargetLanguage(locale);
        apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
    }

    @Override
    public List<Tag> getNewTargetTags() {
        return _newTargetTags;
    }

}
