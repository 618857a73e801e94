/*
 * Rewrites a match's source and target so their tags follow the query's layout: the query's
 * leading and trailing tags are copied as they are, and the tags between them are interleaved with
 * the match's text and whitespace elements. setQuery parses the query once, and every later
 * correctTags call reuses that parse, so setQuery has to run first. When neither the query nor the
 * match has tags, only the penalty is set. Otherwise the match tags are stripped, both sides are
 * rebuilt, and TAG is recorded as an auto-correction type.
 */
package org.brarimex.tm3.penalizer2.tag.copier;

import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.MatchEvaluation.DetailedPenalty;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.parser.TagParser;
import org.brarimex.tm3.penalizer2.parser.model.TagResult;
import org.brarimex.tm3.penalizer2.parser.model.TextElement;
import org.brarimex.tm3.penalizer2.parser.model.TextElement.TYPE;
import org.brarimex.tm3.penalizer2.tag.correction.applier.ICorrectionRuleApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.RemoveTagsFromMatchApplier;

public class TagCopier {

    /**
     * Set by setQuery and dereferenced by correctTags, so setQuery must run before the first
     * correctTags call.
     */
    private TagResult _queryElements;

    private final ICorrectionRuleApplier _removeTagsApplier;

    private TagParser _tagParser;

    public static TagCopier getInstance() {
        return new TagCopier();
    }

    private TagCopier() {
        _tagParser = TagParser.getInstance(true);
        _removeTagsApplier = new RemoveTagsFromMatchApplier();
    }

    public Match correctTags(Match match) {
        String target = match.getXliffTargetContent();
        String source = match.getXliffSourceContent();
        TagResult tagResult = _tagParser.tag(target);
        TagResult srcResult = _tagParser.tag(source);

        if (srcResult.getTags().isEmpty() && tagResult.getTags().isEmpty() && _queryElements.getTags().isEmpty()) {
            setTagPenalty(match);
        } else {
            getRemoveTagsApplier().apply(source, target, List.of(), srcResult.getTags(), tagResult.getTags());

            target = getRemoveTagsApplier().getCorrectedTarget();
            // replaceTags rebuilds from tagResult, which was parsed from the original target, and
            // returns the corrected string only when the query has no tags; the source below is
            // handled the same way.
            target = replaceTags(tagResult, target);

            source = getRemoveTagsApplier().getCorrectedSource();
            source = replaceTags(srcResult, source);

            match.setXliffSource(source);
            match.setXliffTarget(target);
            setTagPenalty(match);

            match.getAutoCorrectionTypes().add(XliffTargetReplacement.TAG);
        }
        return match;
    }

    public void setQuery(String queryText) {
        _queryElements = _tagParser.tag(queryText);
    }

    /**
     * Appends the query's leading tags and returns the index of its first non-tag element, e.g.
     * [TAG, TAG, TEXT] gives 2. If every element is a tag, it returns size().
     */
    private int addBeginTags(StringBuilder builder) {
        int index = getQueryElements().size();
        for (int i = 0; i < getQueryElements().size(); i++) {
            if (!getQueryElements().get(i).getType().equals(TYPE.TAG)) {
                index = i;
                break;
            }
            builder.append(getQueryElements().get(i).getContent());
        }
        return index;
    }

    /**
     * Appends query elements from endIndex onward, which are all tags when endIndex comes from
     * getTagEndIndex.
     */
    private void addTagsAtEnd(StringBuilder builder, int endIndex) {
        for (int i = endIndex; i < getQueryElements().size(); i++) {
            builder.append(getQueryElements().get(i).getContent());
        }
    }

    /**
     * Copies query tags and, for each query non-tag element, consumes the next non-tag match
     * element; leftover match elements are appended at the end. E.g. query [TAG a, TEXT, TAG b,
     * TEXT] with begin 1, end 4 and match [TEXT x, TEXT y] appends x b y after the leading a.
     */
    private void addTagsInTheMiddle(StringBuilder builder, int beginIndex, int endIndex, TagResult tagResult) {
        List<TextElement> targetElements = tagResult.getTextElements().stream()
                                                    .filter(el -> !el.getType().equals(TYPE.TAG))
                                                    .collect(Collectors.toList());
        int matchIndex = 0;
        for (int i = beginIndex; i < endIndex; i++) {
            TextElement queryElement = getQueryElements().get(i);
            if (!queryElement.getType().equals(TYPE.TAG)) {
                if (matchIndex < targetElements.size()) {
                    TextElement targetElement = targetElements.get(matchIndex);
                    // A match whitespace is kept unless the query element is text right after a
                    // tag. In that case it is dropped, and i steps back so the same query element
                    // meets the next match element. Match elements of any other type are consumed
                    // without output.
                    if (targetElement.getType().equals(TYPE.WHITESPACE) && shouldAddWhitespace(i, queryElement)) {
                        builder.append(targetElements.get(matchIndex).getContent());
                    } else if (targetElement.getType().equals(TYPE.WHITESPACE) &&
                            !shouldAddWhitespace(i, queryElement) && queryElement.getType().equals(TYPE.TEXT)) {
                        // skip the target whitespace and stay on the same query element
                        if (i > 0) {
                            i--;
                        }
                    } else if (targetElement.getType().equals(TYPE.TEXT)) {
                        builder.append(targetElements.get(matchIndex).getContent());
                    }
                    matchIndex++;
                }
            } else {
                builder.append(queryElement.getContent());
            }
        }
        if (matchIndex < targetElements.size()) {
            for (int i = matchIndex; i < targetElements.size(); i++) {
                builder.append(targetElements.get(i).getContent());
            }
        }
    }

    private List<TextElement> getQueryElements() {
        return _queryElements.getTextElements();
    }

    private ICorrectionRuleApplier getRemoveTagsApplier() {
        return _removeTagsApplier;
    }

    /**
     * Returns where the query's trailing tag run starts, e.g. [TEXT, TAG, TAG] gives 1, or size()
     * when the last element is not a tag; an all-tag query gives 0.
     */
    private int getTagEndIndex() {
        int index = getQueryElements().size();
        if (getQueryElements().size() > 0) {
            for (int i = getQueryElements().size() - 1; i >= 0; i--) {
                if (getQueryElements().get(i).getType().equals(TYPE.TAG)) {
                    index = i;
                } else {
                    break;
                }
            }
        }
        return index;
    }

    private String replaceTags(TagResult tagResult, String target) {
        if (_queryElements.getTags().isEmpty()) {
            return target;
        }
        StringBuilder builder = new StringBuilder();

        if (getQueryElements().size() > 0) {
            int endIndex = getTagEndIndex();
            int beginIndex = addBeginTags(builder);
            addTagsInTheMiddle(builder, beginIndex, endIndex, tagResult);
            // Math.max keeps tags already written by addBeginTags from repeating: for an all-tag
            // query, begin is size() and end is 0, so only the begin pass writes tags and the
            // match text follows them.
            addTagsAtEnd(builder, Math.max(beginIndex, endIndex));
        }

        return builder.toString();
    }

    /**
     * Stores a DetailedPenalty built from fixed values with a tag difference of 0, and sets both
     * scores to the match score clamped at zero.
     */
    private void setTagPenalty(Match match) {
        int tagDiff = 0;
        DetailedPenalty tagPenaltyInfo = new DetailedPenalty(Double.valueOf(0.0), 1.0, 10.0, tagDiff);
        match.getEvaluation().setTagPenalty(tagPenaltyInfo);

        match.getEvaluation().setScore(Math.max(0, match.getScore() - 0));
        match.setScore(Math.max(0, match.getScore() - 0));
    }

    /**
     * False only for a text element directly after a query tag; index 0 always gives true.
     */
    private boolean shouldAddWhitespace(int i, TextElement queryElement) {
        if (i == 0) {
            return true;
        }
        if (getQueryElements().get(i - 1).getType().equals(TYPE.TAG) && queryElement.getType().equals(TYPE.TEXT)) {
            return false;
        }
        return true;
    }
}
