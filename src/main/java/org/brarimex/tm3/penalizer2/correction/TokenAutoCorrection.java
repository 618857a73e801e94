package org.brarimex.tm3.penalizer2.correction;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.TokenAutoCorrectionConfiguration;
import org.brarimex.tm3.leveragesupport.tokenizer.TokenRangeHandler;
import org.brarimex.tm3.leveragesupport.tokenizer.TokenRangeHandler.TokenRange;
import org.brarimex.tm3.penalizer2.FuzzyEvaluator;
import org.brarimex.tm3.penalizer2.Match;

/**
 * Class for replace tokens in case 2 same tokens or more like <num>000</num>,
 * <num>1234</num> or <pun>,</pun> <pun>!</pun>
 */
public class TokenAutoCorrection {

	private static final Log LOGGER = LogFactory.getLog(TokenAutoCorrection.class);
	private TokenAutoCorrectionConfiguration _configuration;
	private int _fuzzyThreshold;
	private Map<String, List<TokenRange>> _queryRanges;
	private Locale _srcLocale;
	private TokenRangeHandler _srcRangeHandler;
	private TokenRangeHandler _tgtRangeHandler;
	private XliffSegment _tmSegment;

	public TokenAutoCorrection(TokenAutoCorrectionConfiguration configuration, Locale srcLocale, Locale tgtLocale) {
		_configuration = configuration;
		// init handlers
		//相当于语言处理器
		_srcRangeHandler = new TokenRangeHandler(srcLocale, configuration.getTokenizationConfiguration());
		// 后续，对目标语言也需要进行token字符串的预处理
		_tgtRangeHandler = new TokenRangeHandler(tgtLocale, configuration.getTokenizationConfiguration());
	}

	/**
	 * Method for correction token format<br>
	 * <br>
	 * <ol>
	 * <li>Create map from match and query</li>
	 * <li>Compare matches between query and match</li>
	 * <li>If same match ranges format try to replace this tokens in match source and
	 * target</li>
	 * <li>Try to create new xliff source and xliff target</li>
	 * <li>New score evaluation</li>
	 * <ol>
	 * <li>fuzzy result equal 100 - return updated match</li>
	 * </ol>
	 * </ol>
	 */
	public Match correct(Match match) {
		// setQuery must run first; a query with no token ranges leaves every match unchanged.
		if (MapUtils.isEmpty(_queryRanges)) {
			return match;
		}

		// Only matches at or above the configured minimum score are corrected; lower ones are
		// returned as given.
		if (match.getScore() >= _configuration.getFuzzyMinScore()) {
			List<TokenRange> srcRanges = _srcRangeHandler.findRanges(match.getXliffSourceContent());
			List<TokenRange> tgtRanges = _tgtRangeHandler.findRanges(match.getXliffTargetContent());

			// Source and target must both contain tokens, and the same number of them, before any
			// token type is compared.
			if (!CollectionUtils.isEmpty(srcRanges) && !CollectionUtils.isEmpty(tgtRanges)
					&& srcRanges.size() == tgtRanges.size()) {
				return correct(match, srcRanges, tgtRanges);
			}
		}
		return match;
	}

	/**
	 * Method for set query details, from tm request
	 */
	public void setQuery(TmQuery query) {
		_fuzzyThreshold = query.getFuzzyThreshold();
		_tmSegment = query.getSegment();
		_srcLocale = query.getSourceAcceptLocale();
		_queryRanges = map(_srcRangeHandler.findRanges(query.getSegment().getSource().getXliffContent()));
	}

	/**
	 * Method for correct tag <--> text if exist a same case
	 */
	private Match correct(Match match, List<TokenRange> srcRanges, List<TokenRange> tgtRanges) {
		Map<String, List<TokenRange>> src = map(srcRanges);
		Map<String, List<TokenRange>> tgt = map(tgtRanges);

		String source = match.getXliffSourceContent();
		String target = match.getXliffTargetContent();

		boolean correctionApplied = false;

		// Only token types found in the query are replaced; types that occur only in the match are
		// left in place.
		for (Entry<String, List<TokenRange>> entry : _queryRanges.entrySet()) {
			List<TokenRange> queryR = entry.getValue();
			List<TokenRange> srcR = Optional.ofNullable(src.get(entry.getKey())).orElse(List.of());
			List<TokenRange> tgtR = Optional.ofNullable(tgt.get(entry.getKey())).orElse(List.of());

			// A single token of a type on all three sides is always replaced. Repeated tokens are
			// replaced only when the option is on and the query, source and target counts agree.
			// For example, two <num> tokens in the query and in both sides are swapped in
			// pairwise, in order.
			boolean canCorrect = (_configuration.isCorrectMultipleSameTokens()
					&& queryR.size() == srcR.size() && srcR.size() == tgtR.size())
					|| (queryR.size() == 1 && srcR.size() == 1 && tgtR.size() == 1);

			if (canCorrect) {
				// Source and target use separate range maps, so position shifts from one string
				// never touch the other.
				source = replaceMore(source, queryR, srcR, src);
				target = replaceMore(target, queryR, tgtR, tgt);
				correctionApplied = true;
			}
		}

		if (correctionApplied) {
			return updateMatch(match, source, target);
		}

		return match;
	}

	/**
	 * Perform the fix of rest token positions when a token will replace to new
	 * length
	 * 
	 * @param queryLength  - desired length
	 * @param length       - current token length
	 * @param current      - current token range
	 * @param ranges       - ranges that will be fixed
	 */
	private void fixRanges(int queryLength, int length, TokenRange current, Map<String, List<TokenRange>> ranges) {
		// For example, a query text "1234" replacing "000" gives a diff of 4 - 3 = 1, so later
		// ranges move one character right.
		int diff = queryLength - length;

		for (Entry<String, List<TokenRange>> entry : ranges.entrySet()) {
			for (TokenRange r : entry.getValue()) {
				// Ranges are changed in place, so the lists used for later replacements in the
				// same string already hold the shifted offsets. The replaced range itself is not
				// moved.
				if (r.getStart() > current.getStart()) {
					r.setStart(r.getStart() + diff);
					r.setEnd(r.getEnd() + diff);
				}
			}
		}
	}

	/**
	 * Method for grouping token by type
	 * 
	 * @return Map<tokenType, List<Range>>
	 */
	private Map<String, List<TokenRange>> map(List<TokenRange> ranges) {
		// An empty list gives an empty map. Within each type, ranges keep their order of
		// occurrence.
		return Optional.of(ranges.stream()
					.collect(Collectors.groupingBy(
							TokenRange::getTokenType, 
							Collectors.mapping(Function.identity(), Collectors.toList()))))
					.orElse(Map.of());
	}

	/**
	 * Method for replace text
	 */
	private String replace(String sentence, String replace, int start, int end) {
		// start and end are substring indices, with end exclusive, and need 0 <= start <= end <=
		// length.
		return sentence.substring(0, start) + replace + sentence.substring(end);
	}

	/**
	 * Method for replacing several tokens with the same characteristics (which
	 * occur more than once in the text) at the same time
	 * 
	 * @param sentence  - string in which characters should be replaced
	 * @param queryR    - ranges from query
	 * @param tempR     - ranges from match
	 * @param allRanges - all ranges in match
	 * @return replaced string
	 */
	private String replaceMore(String sentence, List<TokenRange> queryR, List<TokenRange> tempR, Map<String, List<TokenRange>> allRanges) {
		// Query and match tokens are paired by index, so the nth query token replaces the nth
		// match token of the same type.
		for (int i = 0; i < queryR.size(); i++) {
			TokenRange currentQ = queryR.get(i);
			TokenRange current = tempR.get(i);

			sentence = replace(sentence, currentQ.getText(), current.getStart(), current.getEnd());

			int queryLength = currentQ.getText().length();
			int srcLength = current.getText().length();

			if (queryLength != srcLength) {
				// The shift uses the token's original text length, because the range text is not
				// rewritten.
				fixRanges(queryLength, srcLength, current, allRanges);
			}
		}

		return sentence;
	}

	/**
	 * Update fuzzy after token replacement
	 */
	private Match updateMatch(Match match, String source, String target) {

		try {
			XliffTmSegment tmSegment = new XliffTmSegment(source, target);
			FuzzyEvaluator evaluator = new FuzzyEvaluator(_fuzzyThreshold);
			// The new score compares only the source text of the query with the corrected match
			// source.
			int score = evaluator.evaluateMatch(_tmSegment.getSource().extractTextOnly(), tmSegment.getSource().extractTextOnly(), _srcLocale.isZHJP());

			// Only an exact 100 is accepted. Any other score returns the original match.
			if (score == 100) {
				// The copy is changed, so the match passed in stays as it was.
				Match updatedMatch = new Match(match);
				updatedMatch.setXliffSource(source);
				updatedMatch.setXliffTarget(target);
				updatedMatch.setEvaluation(new MatchEvaluation());
				updatedMatch.getEvaluation().setScore(score);
				updatedMatch.setScore(score);
				updatedMatch.setModificationDate(new Date());
				updatedMatch.setModificationUser("replacer");
				updatedMatch.getAutoCorrectionTypes().add(XliffTargetReplacement.TOKEN); // TODO
																						 // -
																						 // enum
																						 // replace
																						 // configuration

				LOGGER.info("Token auto correction success!\n QUERY: " + _tmSegment.getSource().getXliffContent() + "\n MATCH SOURCE: " + source + "\n MATCH TARGET: " + target);

				return updatedMatch;
			}
		} catch (Exception e) {
			// Any failure while building or scoring falls back to the unchanged match.
			LOGGER.error("Token auto correction fail! " + e.getMessage());
		}

		return match;
	}
}
