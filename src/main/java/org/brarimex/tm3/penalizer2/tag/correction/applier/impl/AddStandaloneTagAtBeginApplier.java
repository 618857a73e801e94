/*
 * Prepends the first query tag to a match's source and target strings after removing the match's
 * own tag content. When shouldAddPunctuation agrees, it uses PunctuationAppender to place the
 * leading non-letters around the tag. The decision is made once from the source and governs both
 * strings. The results are then published, and the caller's match tag lists are cleared.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddStandaloneTagAtBeginApplier extends AbstractCorrectionRuleApplier {
    private String _matchSource;
    private String _matchTarget;
    private List<Tag> _newTargetTags;

    private PunctuationAppender _punctuationAppender = new PunctuationAppender();
    /**
     * Chosen once per apply from the source's leading non-letters; correctTarget reuses it instead
     * of deciding again.
     */
    private boolean _shouldAddPunctuation = false;

    @Override
    public void apply(final String matchSource, final String matchTarget, final List<Tag> queryTags,
            final List<Tag> matchSourceTags, final List<Tag> matchTargetTags) {

        _matchSource = removeAllContent(matchSource, matchSourceTags);
        _matchTarget = removeAllContent(matchTarget, matchTargetTags);

        // Stored without copying, so later changes to the caller's queryTags show through
        // getNewTargetTags.
        _newTargetTags = queryTags;

        // Measured after tag removal, so tag content does not count as leading punctuation.
        final String atBegin = getNonLettersAtBegin(_matchSource);

        _shouldAddPunctuation = shouldAddPunctuation(atBegin, matchSourceTags, true, queryTags);

        // Only the first query tag is used; an empty queryTags makes get(0) throw
        // IndexOutOfBoundsException.
        correctSource(queryTags.get(0), atBegin);
        correctTarget(queryTags.get(0));

        setCorrectedSource(_matchSource);
        setCorrectedTarget(_matchTarget);

        // Empties the caller's lists of match source and match target tags.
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

    /**
     * Cuts the leading non-letters passed in from apply and lets the appender rebuild them around
     * the tag.
     */
    private void correctSource(final Tag queryTag, final String atBegin) {
        if (_shouldAddPunctuation) {
            if (StringUtils.isNotEmpty(atBegin)) {
                _matchSource = _matchSource.substring(atBegin.length());
            }

            // The appender is shared by the source and target steps, so it is reset before each
            // one.
            _punctuationAppender.reset();
            _punctuationAppender.setTargetBeginChars(atBegin, List.of(queryTag));

            // false for the before-part and true for the after-part, which is the last piece
            // placed before the text.
            _matchSource = _punctuationAppender.appendAtBegin(queryTag.getBeforeTag(), false)
                    + queryTag.getContent()
                    + _punctuationAppender.appendAtBegin(queryTag.getAfterTag(), true)
                    + _matchSource;
        }
        else {
            _matchSource = queryTag.getContent() + _matchSource;
        }

    }

    /**
     * Unlike the source step, this measures the target's own leading non-letters rather than
     * reusing the source's.
     */
    private void correctTarget(final Tag queryTag) {
        if (_shouldAddPunctuation) {
            final String atBegin = getNonLettersAtBegin(_matchTarget);

            if (StringUtils.isNotEmpty(atBegin)) {
                _matchTarget = _matchTarget.substring(atBegin.length());
            }

            _punctuationAppender.reset();
            _punctuationAppender.setTargetBeginChars(atBegin, List.of(queryTag));

            _matchTarget = _punctuationAppender.appendAtBegin(queryTag.getBeforeTag(), false)
                    + queryTag.getContent()
                    + _punctuationAppender.appendAtBegin(queryTag.getAfterTag(), true) + _matchTarget;
        }
        else {
            // Without punctuation handling, the tag is prepended and the text keeps its leading
            // characters.
            _matchTarget = queryTag.getContent() + _matchTarget;
        }

    }

}
