/*
 * Prepends the first query tag to both the match source and the match target, after removing the
 * content of the match's own tags, then empties the caller's match tag lists. One decision, made
 * from the non-letter characters at the start of the cleaned source, sets the mode for both sides.
 * Either those leading characters are replaced by punctuation rebuilt around the tag through a
 * PunctuationAppender, or the tag content is simply prepended.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

/**
 * Applies the add-standalone-tag-at-begin correction rule
 */
public class AddStandaloneTagAtBeginApplier extends AbstractCorrectionRuleApplier {

    private String _matchSource;

    private String _matchTarget;

    private List<Tag> _newTargetTags;

    private PunctuationAppender _punctuationAppender = new PunctuationAppender();

    /**
     * Decided once from the source and reused for the target, so both sides always take the same
     * branch.
     */
    private boolean _shouldAddPunctuation = false;

    @Override
    public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
            List<Tag> matchTargetTags) {
        _matchSource = removeAllContent(matchSource, matchSourceTags);
        _matchTarget = removeAllContent(matchTarget, matchTargetTags);
        // Stored by reference, not copied, so later changes to the caller's queryTags list are
        // visible here.
        _newTargetTags = queryTags;

        final String atBegin = getNonLettersAtBegin(_matchSource);

        _shouldAddPunctuation = shouldAddPunctuation(atBegin, matchSourceTags, true, queryTags);

        // Only the first query tag is used; an empty queryTags list makes get(0) throw
        // IndexOutOfBoundsException.
        correctSource(queryTags.get(0), atBegin);
        correctTarget(queryTags.get(0));

        setCorrectedSource(_matchSource);
        setCorrectedTarget(_matchTarget);

        // Empties the caller's matchSourceTags and matchTargetTags lists in place.
        matchSourceTags.clear();
        matchTargetTags.clear();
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

    private void correctSource(Tag queryTag, String atBegin) {
        if (_shouldAddPunctuation) {
            // remove begin chars
            if (StringUtils.isNotEmpty(atBegin)) {
                _matchSource = _matchSource.substring(atBegin.length());
            }

            // Append beginning punctuations if needed
            _punctuationAppender.reset();
            // The appender has just been reset, so its begin characters come only from this side's
            // leading run and this single tag.
            _punctuationAppender.setTargetBeginChars(atBegin, List.of(queryTag));

            // Only the after-tag part is flagged as the last piece (true); the source, already
            // stripped of its leading run, follows the rebuilt prefix.
            _matchSource = _punctuationAppender.appendAtBegin(queryTag.getBeforeTag(), false) + queryTag.getContent()
                    + _punctuationAppender.appendAtBegin(queryTag.getAfterTag(), true) + _matchSource;
        } else {
            // Append tags to source
            _matchSource = queryTag.getContent() + _matchSource;
        }
    }

    private void correctTarget(Tag queryTag) {
        if (_shouldAddPunctuation) {
            // The leading run is measured on the target itself, because it can differ from the
            // source's.
            String atBegin = getNonLettersAtBegin(_matchTarget);

            // remove begin chars
            if (StringUtils.isNotEmpty(atBegin)) {
                _matchTarget = _matchTarget.substring(atBegin.length());
            }

            // Append beginning punctuations if needed
            _punctuationAppender.reset();
            _punctuationAppender.setTargetBeginChars(atBegin, List.of(queryTag));

            _matchTarget = _punctuationAppender.appendAtBegin(queryTag.getBeforeTag(), false) + queryTag.getContent()
                    + _punctuationAppender.appendAtBegin(queryTag.getAfterTag(), true) + _matchTarget;
        } else {
            // Append tags to target
            _matchTarget = queryTag.getContent() + _matchTarget;
        }
    }
}
