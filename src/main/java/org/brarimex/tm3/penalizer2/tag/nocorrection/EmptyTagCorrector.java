/*
 * Applies a tag penalty to a match when tag correction is off, leaving the match's tags unchanged.
 * getInstance returns null when correction is enabled, so callers must check for null.
 * setQueryTags stores the query's parsed tags in the shared TagPenalizer. process parses the match
 * source with the same parser and asks that penalizer for the penalty.
 */
package org.brarimex.tm3.penalizer2.tag.nocorrection;

import java.util.List;

import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.parser.TagParser;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.model.TagResult;
import org.brarimex.tm3.penalizer2.tag.TagPenalizer;

// Used only when tag correction is disabled: applies the tag penalty without changing the tags of the match
public class EmptyTagCorrector {

	private PenalizerConfiguration _penalizerConfiguration;
	private TagParser _tagParser;
	private TagPenalizer _tagPenalizer;

	public static EmptyTagCorrector getInstance(PenalizerConfiguration config) {
		// Returning null here means an instance exists only when correction is disabled.
		if (config.isEnableTagCorrection())
			return null;

		return new EmptyTagCorrector(config);
	}

	private EmptyTagCorrector(PenalizerConfiguration config) {
		_penalizerConfiguration = config;
		_tagParser = TagParser.getInstance();
		_tagPenalizer = TagPenalizer.getInstance(config.getTagMaxValue(), config.getTagMinValue(),
				config.getTagValue());
	}

	public void process(Match match) {

		// parse into tags to determine penalty to set - do not modify tags in the match
		TagResult matchTags = getTagParser().tag(match.getXliffSourceContent());

		// The cast truncates a fractional penalty, so 2.7 becomes 2.
		int penalty = (int) getTagPenalizer().computePenalty(matchTags.getTags());

		setTagPenalty(match, penalty, matchTags.getTags());
	}

	public void setQueryTags(String queryString) {
		getTagPenalizer().setSearchTags(getTagParser().tag(queryString).getTags());
	}

	private PenalizerConfiguration getPenalizerConfiguration() {
		return _penalizerConfiguration;
	}

	private TagParser getTagParser() {
		return _tagParser;
	}

	private TagPenalizer getTagPenalizer() {
		return _tagPenalizer;
	}

	private void setTagPenalty(Match match, int valuePenalty, List<Tag> matchSourceTags) {

		int tagDiff = 0;
		// The count of differing tags is computed only when there is a penalty; otherwise 0 is
		// recorded.
		if (valuePenalty > 0)
			tagDiff = getTagPenalizer().getNumberOfDifferentTags(matchSourceTags);

		MatchEvaluation.DetailedPenalty tagPenaltyInfo = new MatchEvaluation.DetailedPenalty(Double.valueOf(valuePenalty),
				getPenalizerConfiguration().getTagMinValue(), getPenalizerConfiguration().getTagMaxValue(), tagDiff);

		match.getEvaluation().setTagPenalty(tagPenaltyInfo);
		// The evaluation score must be taken before the next line lowers the match score, or the
		// penalty would be subtracted twice. With a score of 90 and a penalty of 5, both become
		// 85. With a score of 3 and a penalty of 5, both floor at 0.
		match.getEvaluation().setScore(Math.max(0, match.getScore() - valuePenalty));
		match.setScore(Math.max(0, match.getScore() - valuePenalty));

	}
}
