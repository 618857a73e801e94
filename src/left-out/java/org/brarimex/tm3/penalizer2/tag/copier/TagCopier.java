/*
 * Rebuilds a match's source and target so that they carry the query's tags in the query's
 * positions, then records a zero tag penalty. setQuery parses the query into elements, and
 * correctTags needs it to have run first. correctTags parses both sides of the match and strips
 * their tags through a shared applier. replaceTags then interleaves the query's tags with the
 * match's own non-tag elements.
 */
package org.brarimex.tm3.penalizer2.tag.copier;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.parser.TagParser;
import org.brarimex.tm3.penalizer2.parser.model.TagResult;
import org.brarimex.tm3.penalizer2.parser.model.TextElement;
import org.brarimex.tm3.penalizer2.tag.correction.applier.ICorrectionRuleApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.RemoveTagsFromMatchApplier;

public class TagCopier {

	/**
	 * One static applier is shared by every instance. It keeps its last result until the next
	 * apply, so each getter must follow its own apply call.
	 */
	private final static ICorrectionRuleApplier REMOVETAGS_APPLIER = new RemoveTagsFromMatchApplier();

	private TagResult _queryElements;

	private TagParser _tagParser;

	public static TagCopier getInstance() {
		return new TagCopier();
	}

	private TagCopier() {
		_tagParser = TagParser.getInstance(true);
	}

	public Match correctTags(final Match tu) {
		String target = tu.getXliffTargetContent();
		String source = tu.getXliffSourceContent();

		final TagResult tagResult = _tagParser.tag(target);
		final TagResult srcResult = _tagParser.tag(source);

		// Strip the match tags, then insert the query tags into source and target
		REMOVETAGS_APPLIER.apply(source, target, new ArrayList<>(), srcResult.getTags(), tagResult.getTags());
		target = REMOVETAGS_APPLIER.getCorrectedTarget();
		// replaceTags builds its output from the parse of the original tagged text. The stripped
		// string is returned only when the query has no tags.
		target = this.replaceTags(tagResult, target);
		source = REMOVETAGS_APPLIER.getCorrectedSource();
		source = this.replaceTags(srcResult, source);

		tu.setXliffSource(source);
		tu.setXliffTarget(target);

		this.setTagPenalty(tu);

		tu.getAutoCorrectionTypes().add(XliffTargetReplacement.TAG);

		return tu;
	}

	public void setQuery(String queryText) {
		_queryElements = _tagParser.tag(queryText);
	}

	/**
	 * Copies the query's leading run of tags. It returns the index of the first non-tag element,
	 * or the element count if every element is a tag.
	 */
	private int addBeginTags(StringBuilder proposalSb) {
		int i = 0, j = 0;

		for (j = 0; j < getQueryElements().size(); j++) {
			if (!getQueryElements().get(j).getType().equals(TextElement.TYPE.TAG)) {
				i = j;
				break;
			}
			proposalSb.append(getQueryElements().get(j).getContent());
		}

		return j;
	}

	private void addTagsAtEnd(StringBuilder proposalSb, int tagEndIndex) {
		int i;

		for (i = tagEndIndex; i < getQueryElements().size(); i++) {
			proposalSb.append(getQueryElements().get(i).getContent());
		}
	}

	/**
	 * Walks the query elements between the leading and trailing tags, copying tags and filling
	 * each other slot with the next non-tag match element. If a match whitespace falls on query
	 * text that directly follows a tag, the whitespace is dropped and i steps back, so the same
	 * query slot takes the following match element.
	 */
	private void addTagsInTheMiddle(StringBuilder proposalSb, int beginIndex, int tagEndIndex, TagResult result) {
		int i, j;
		List<TextElement> tElements = result.getTextElements().stream()
				.filter(el -> !el.getType().equals(TextElement.TYPE.TAG))
				.collect(Collectors.toList());

		for (i = beginIndex, j = 0; i < tagEndIndex; i++) {
			TextElement textElement = getQueryElements().get(i);
			if (textElement.getType().equals(TextElement.TYPE.TAG)) {
				proposalSb.append(textElement.getContent());
			} else if (j < tElements.size()) {
				TextElement resultTextElement = tElements.get(j);

				if (resultTextElement.getType().equals(TextElement.TYPE.WHITESPACE)
						&& shouldAddWhitespace(i, textElement)) {
					proposalSb.append(tElements.get(j).getContent());
				} else if (resultTextElement.getType().equals(TextElement.TYPE.WHITESPACE)
						&& !shouldAddWhitespace(i, textElement)
						&& textElement.getType().equals(TextElement.TYPE.TEXT)) {
					if (i > 0) {
						i--;
					}
				} else if (resultTextElement.getType().equals(TextElement.TYPE.TEXT)) {
					proposalSb.append(tElements.get(j).getContent());
				}
				j++;
			}
		}
		// Match elements left unplaced are appended after the middle section.
		if (j < tElements.size()) {
			for (i = j; i < tElements.size(); i++) {
				proposalSb.append(tElements.get(i).getContent());
			}
		}
	}

	private List<TextElement> getQueryElements() {
		return _queryElements.getTextElements();
	}

	/**
	 * Returns the index where the trailing run of tags begins. For TAG, TEXT, TAG this is 2; with
	 * no trailing tag it is the element count.
	 */
	private int getTagEndIndex() {
		int i = getQueryElements().size();
		if (getQueryElements().size() > 0) {
			for (int j = getQueryElements().size() - 1; j >= 0; j--) {
				if (!getQueryElements().get(j).getType().equals(TextElement.TYPE.TAG))
					break;
				i = j;
			}
		}

		return i;
	}

	/**
	 * Example: query TAG a, TEXT x, TAG b gives begin 1 and tag end 2, so the output is a, the
	 * match text, then b. If every query element is a tag, begin equals the size and the middle
	 * loop never runs, so all the tags come first and the match text follows.
	 */
	private String replaceTags(final TagResult tagResult, String target) {
		String result = target;

		if (_queryElements.getTags().isEmpty()) {
			return result;
		}

		StringBuilder proposalSb = new StringBuilder();

		if (getQueryElements().size() > 0) {
			int tagEndIndex = this.getTagEndIndex();
			int begin = this.addBeginTags(proposalSb);
			this.addTagsInTheMiddle(proposalSb, begin, tagEndIndex, tagResult);
			this.addTagsAtEnd(proposalSb, Math.max(begin, tagEndIndex));
		}

		result = proposalSb.toString();

		return result;
	}

	/**
	 * The cost is zero, so the score clamped at zero stays unchanged on both the evaluation and
	 * the match.
	 */
	private void setTagPenalty(final Match tu) {
		int tagDiff = 0;

		Double tagPenaltyCost = 0.0;
		final MatchEvaluation.DetailedPenalty tagPenaltyInfo = new MatchEvaluation.DetailedPenalty(
				tagPenaltyCost.doubleValue(), 1.0, 10.0, tagDiff);

		tu.getEvaluation().setTagPenalty(tagPenaltyInfo);

		tu.getEvaluation().setScore(Math.max(0, tu.getScore() - tagPenaltyCost.intValue()));
		tu.setScore(Math.max(0, tu.getScore() - tagPenaltyCost.intValue()));
	}

	/**
	 * Returns false only for query text directly preceded by a tag. Index 0 always allows
	 * whitespace.
	 */
	private boolean shouldAddWhitespace(int index, TextElement textElement) {
		if (index == 0) {
			return true;
		}

		if (getQueryElements().get(index - 1).getType().equals(TextElement.TYPE.TAG)
				&& textElement.getType().equals(TextElement.TYPE.TEXT)) {
			return false;
		}

		return true;
	}
}
