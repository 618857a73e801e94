/*
 * Re-scores translation-memory matches against a query segment and returns them filtered and
 * sorted. The static entry point wraps each incoming match, builds a penalizer from the
 * configuration and the query's fuzzy threshold, and replaces the caller's list contents with the
 * result. Each non-MT match loses points for differences in special characters, whitespace, case
 * and punctuation and for where it came from. It may be marked golden when it is a clean context
 * match, and is dropped below the threshold; survivors then get single-word and
 * multiple-translation penalties before the final sort. Each match's MatchEvaluation records the
 * partial penalties next to the score.
 */
package org.brarimex.tm3.penalizer2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.PenalizerGoldenAttributeConfiguration;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.configuration.OriginalFilenameHelper;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer2.attributes.AttributePenalizator;
import org.brarimex.tm3.penalizer2.tag.TagCorrector;

public class TmMatchPenalizer {

	/**
	 * Effective user names (modification user, else creation user) that mark a match as aligned
	 * content; MT_USER marks machine-translated content, and both trigger configured penalties in
	 * penalizeExternal.
	 */
	public static final String ALIGNMENT_USER = "ALIGN!";
	public static final String ALIGNMENT_USER2 = "TALIGN!";
	public static final String MT_USER = "MT!";

	/**
	 * Document datatypes for which no match may become a context (golden) match; see
	 * dataTypeAllowContextMatch.
	 */
	private static final String FREQUENTS_DATATYPE = "frequents";
	private static final String LEVERAGER_ALG_ALGORITHM = System.getProperty("leverager.algorithm");
	private static final Log LOGGER = LogFactory.getLog(TmMatchPenalizer.class);
	private static final String X_FREQUENTS_DATATYPE = "x-frequents";

	/**
	 * Word separators for the case check: a single space, a tab, or any ASCII punctuation
	 * character.
	 */
	private static final Pattern _punctuationPattern = Pattern.compile("[ \\p{Punct}\\t]");
	/**
	 * Runs of two or more plain spaces; counted in the whitespace check and collapsed to one space
	 * before the case check.
	 */
	private static final Pattern _spaceBlockPattern = Pattern.compile("[ ]{2,}");
	private static final Pattern _specialCharPattern = NonLiterals.getSpecialCharactersPattern();
	/**
	 * Matches one control-whitespace character at a time, so two consecutive tabs are found,
	 * counted and replaced separately.
	 */
	private static final Pattern _tabPattern = Pattern.compile("[\t\n\\x0B\f\r]");

	/**
	 * Letters only; used with matches(), it accepts a whole source text that is one word with no
	 * spaces, digits or punctuation.
	 */
	private static final Pattern re_singleWords = Pattern.compile("\\p{L}+");

	/**
	 * Orders the final result; since Collections.sort is stable, matches that compare equal keep
	 * the order left by penalizeMultipleTranslations, which moved context matches to the front.
	 */
	private static final TuByScoreAndEvaluationComparator s_comparator = new TuByScoreAndEvaluationComparator();

	private AttributePenalizator _attributePenalizator;

	/**
	 * Returns without change when the list is null or empty. On return the caller's list holds
	 * only the surviving matches in final order, so it may be shorter than before.
	 */
	public static void penalizeMatches(final List<TmSegmentMatch> matches, final TmQuery tmQuery,
	        final PenalizerConfiguration config, final boolean contextMode, final Collection<String> contextAttrs) {
		if ((matches == null) || (matches.size() == 0)) {
			return;
		}

		if (debug) {
			if (tmQuery.getSegment().getId() != null)
				LOGGER.debug("SegmentID: " + tmQuery.getSegment().getId());
			if (tmQuery.getSegment().getSource().getXliffContent() != null)
				LOGGER.debug("TU sent to server: " + tmQuery.getSegment().getSource().getXliffContent());
			if (tmQuery.getSegment().getPreviousMd5Checksum() != null)
				LOGGER.debug("Previous CRC: " + tmQuery.getSegment().getPreviousMd5Checksum());
			if (tmQuery.getSegment().getNextMd5Checksum() != null)
				LOGGER.debug("Next CRC: " + tmQuery.getSegment().getNextMd5Checksum());
		}

		final List<Match> temp = convertMatches(matches);

		// A new penalizer per call, so the helpers built in the constructor follow the given
		// configuration.
		final TmMatchPenalizer penalizer = new TmMatchPenalizer(config, tmQuery.getFuzzyThreshold());

		temp.forEach(t -> t.setDocumentDataType(tmQuery.getDocumentDatatype()));

		final List<Match> penalizedMatches = penalizer.penalizeMatchesInternal(temp, tmQuery, contextMode, contextAttrs);

		// Clearing before refilling keeps the caller's list object but swaps its contents for the
		// converted, penalized and filtered matches.
		matches.clear();
		matches.addAll(penalizedMatches);
	}

	/**
	 * Scale applied in computePenalty to penalties of fuzzy matches (score below 100), so they
	 * take three quarters of the exact-match amount.
	 */
	private double _dFUZZY_MODERATOR = 0.75;
	/**
	 * Default only; the constructor always overwrites it with the caller's threshold.
	 */
	private int _fuzzyThreshold = 75;
	private OriginalFilenameHelper _originalFilenameHelper;
	private PenalizerConfiguration _penalizerConfig;
	private TagCorrector _tagCorrector;

	/**
	 * Read once at class load, so changing the log level later does not switch the debug output on
	 * or off.
	 */
	static boolean debug = LOGGER.isDebugEnabled();

	/**
	 * Rejects a null configuration. The filename helper, attribute penalizator and tag corrector
	 * are built here from this configuration and are not rebuilt by setPenalizerConfig.
	 */
	public TmMatchPenalizer(final PenalizerConfiguration config, final int fuzzyThreshold) {
		if (config == null) {
			throw new InvalidArgumentException("penalizer configuration cannot be null");
		}
		_penalizerConfig = config;
		_fuzzyThreshold = fuzzyThreshold;

		_originalFilenameHelper = new org.brarimex.tm3.api.OriginalFilenameHelper(_penalizerConfig.getOriginalFilenameHelperConfig(),
		        "penalizer.originalfilenamehelper.regexp", "penalizer.originalfilenamehelper.replacement");

		_attributePenalizator = AttributePenalizator.getInstance(
			_originalFilenameHelper,
			_penalizerConfig);

		_tagCorrector = new TagCorrector(_penalizerConfig);

	}

	/**
	 * Reduces scores in place on the given Match objects and returns a new list of the survivors.
	 * Order matters: golden status is decided before the threshold filter, and revoked at the end
	 * for any match that a later penalty pushed below 100.
	 */
	public List<Match> penalizeMatchesInternal(final List<Match> matches, final TmQuery tmQuery,
	        final boolean contextMode, final Collection<String> salientAttrs) {

		// Reset evaluations
		for (final Match tu : matches) {
			// A fresh evaluation per call, holding the incoming score, so penalties from an
			// earlier run are not carried over.
			final MatchEvaluation evaluation = new MatchEvaluation();
			evaluation.setScore(tu.getScore());
			evaluation.setGoldenTu(false);
			tu.setEvaluation(evaluation);
		}

		final String docSegmentXliff = tmQuery.getSegment().getSource().getXliffContent();
		final TextTagList docSegmentList = new TextTagList(docSegmentXliff);

		// Auto-correction runs before the tag penalty and the content checks, so they see the
		// corrected match text.
		autoCorrectTus(matches, docSegmentList);

		_tagCorrector.setQuery(tmQuery.getSegment().getSource().getXliffContent());
		_tagCorrector.calculateTagPenalty(matches, tmQuery.getDocumentDatatype());

		final boolean dataTypeAllowContextMatch = dataTypeAllowContextMatch(tmQuery);

		for (final Match tu : matches) {
			// MT matches skip the content, origin and golden checks and keep their score here; the
			// filter below also keeps them whatever their score.
			if (tu.isMt()) {
				continue;
			}
			// The penalization attribute map, when present, replaces the query's general attribute
			// map for both the attribute penalties and the golden attribute check.
			final Map<String, String> attributeMap = Objects.isNull(tmQuery.getPenalizationAttributeMap())
			        ? tmQuery.getAttributeMap()
			        : tmQuery.getPenalizationAttributeMap();

			final int iSegPenalty = penalizeContent(tu, tmQuery.getSegment());
			final int iEnvPenalty = penalizeExternal(tu, attributeMap);

			// Golden status is only considered for exact matches that took no content or origin
			// penalty, which is why both penalties are computed first.
			if (canTuBeContextMatch(dataTypeAllowContextMatch, tu, iEnvPenalty, iSegPenalty)) {
				penalizeGoldenTu(
					tu,
					tmQuery.getSegment(),
					attributeMap,
				    contextMode,
				    _penalizerConfig.getGoldenAttributesConfiguration());
			}

			// Be sure penalties before applying them
			assert (tu.getEvaluation().getScore() == tu.getScore());

			// Clamped at zero: score 100 with origin penalty 3 and content penalty 2 gives penalty
			// 5 and score 95, while score 3 with the same penalty gives 0, not -2.
			tu.getEvaluation().setPenalty(iEnvPenalty + iSegPenalty);
			tu.setScore(Math.max(0, tu.getScore() - (iEnvPenalty + iSegPenalty)));
		}

		final List<Match> result = new ArrayList<>();
		for (final Match tu : matches) {
			// With a threshold of 75, a non-MT match at 74 is dropped and one at 75 is kept.
			if (!tu.isMt() && (tu.getScore() < _fuzzyThreshold)) {
				continue;
			}

			result.add(tu);
		}

		// Single-word and multiple-translation penalties only reach matches that passed the
		// threshold, and their results are neither clamped at zero nor filtered again.
		for (final Match tu : result) {
			penalizeSingleWords(tu);
		}

		penalizeMultipleTranslations(result, contextMode);

		for (final Match tu : result) {
			// A golden match that a later penalty pushed below 100 loses golden status here.
			if (tu.getScore() < 100) {
				tu.getEvaluation().setGoldenTu(false);
			}
		}

		Collections.sort(result, s_comparator);

		if (debug) {
			// Logs at most the first three matches of the sorted result.
			final int max = Math.min(3, result.size());

			for (int i = 0; i < max; i++) {
				final Match tu = result.get(i);
				LOGGER.debug(
					"\n" + "Final TU score=" + tu.getScore() + "%" + (tu.isMt() ? " is MT" : "") +
				                " local=" + !tu.isRemote()
				                        + " private=" + tu.isPrivate() +
				                "\n\tSRC = " + tu.getXliffSourceContent() +
				                "\n\tTRG = " + tu.getXliffTargetContent() +
				                "\n\tAtt = " + tu.getAttributeMap() +
				                "\n\t TM = " + tu.getTmName() +
				                "\n\t" + tu.getEvaluation());
			}

			// separator
			if (debug)
				LOGGER.debug("\n" + "---------------------------------------");
		}

		return result;
	}

	/**
	 * Only the configuration read directly by this class changes; the helpers created in the
	 * constructor keep the configuration they were built with.
	 */
	public void setPenalizerConfig(final PenalizerConfiguration config) {
		if (config == null) {
			throw new InvalidArgumentException("penalizer configuration cannot be null");
		}
		_penalizerConfig = config;
	}

	private void autoCorrectTus(final List<Match> matches, final TextTagList docSegmentList) {

		// A new corrector is created on each call from the auto-corrector configuration.
		if (_penalizerConfig.isEnableAutoCorrection()) {
			final TmMatchAutoCorrector corrector = new TmMatchAutoCorrector(_penalizerConfig.getAutoCorrectorConfig());
			corrector.autoCorrectList(matches, docSegmentList);
		}
	}

	/**
	 * True only for an exact match with no origin or content penalty, in a datatype that allows
	 * context matches. A private match, or one from a secondary TM, also needs the configuration
	 * to allow such matches in context.
	 */
	private boolean canTuBeContextMatch(final boolean dataTypeAllowContextMatch, final Match tu, final int iEnvPenalty,
	        final int iSegPenalty) {
		return (
			(dataTypeAllowContextMatch)
			&& (tu.getScore() == 100)
			&& (iEnvPenalty == 0)
			&& (iSegPenalty == 0)
			&& (!tu.isPrivate() || _penalizerConfig.isEnablePrivateContextTUs())
			&& (!tu.isSecondary() || _penalizerConfig.isEnableSecondaryTmInContextTUs()));
	}

	/**
	 * The config array holds per-unit value, minimum and maximum, in that order, and a per-unit
	 * value of zero turns the penalty off even when a minimum is set. Example: iDiff 3, value 2,
	 * min 1, max 5 gives 6, raised to at least 1, capped at 5, so 5. For a fuzzy match 5 * 0.75 +
	 * 0.5 = 4.25, truncated to 4. The minimum is applied before the maximum, so if min exceeds max
	 * the result is max.
	 */
	private int computePenalty(final int iDiff, final double[] dPropertyConfig, final boolean bIsFuzzy) {
		if (dPropertyConfig[0] == 0)
			return 0;

		double dConfigPenalty = (iDiff * dPropertyConfig[0]);
		dConfigPenalty = Math.max(dConfigPenalty, dPropertyConfig[1]);
		dConfigPenalty = Math.min(dConfigPenalty, dPropertyConfig[2]);

		// Adding 0.5 before the int cast rounds non-negative values to the nearest integer, halves
		// upward.
		int result = (int) (dConfigPenalty + 0.5);

		if (bIsFuzzy)
			result = (int) ((dConfigPenalty * _dFUZZY_MODERATOR) + 0.5);

		return result;
	}

	private static List<Match> convertMatches(final List<TmSegmentMatch> matches) {
		final ArrayList<Match> result = new ArrayList<>();

		for (final TmSegmentMatch match : matches) {
			if (debug) {
				LOGGER.debug(
					"\n" + "Match " + match.getScore() + "%:" + (match.isMt() ? " is MT" : "") +
			                "\n\tSRC = " + match.getXliffSourceContent() +
			                "\n\tTRG = " + match.getXliffTargetContent() +
			                "\n\tAtt = " + match.getAttributeMap() +
			                "\n\t TM = " + match.getTmName());
			}

			// Each incoming match is wrapped in a Match, which carries the evaluation and the
			// fields the penalizer reads and changes.
			result.add(new Match(match));
		}

		return result;
	}

	private boolean dataTypeAllowContextMatch(final TmQuery tmQuery) {
		String docDataType = tmQuery.getDocumentDatatype();
		// A null datatype equals neither constant, so it allows context matches.
		return ((!FREQUENTS_DATATYPE.equals(docDataType)) && (!X_FREQUENTS_DATATYPE.equals(docDataType)));
	}

	/**
	 * A blank modification user falls back to the creation user, so edited content is judged by
	 * its editor.
	 */
	private String getEffectiveUser(final Match tu) {
		String user = tu.getModificationUser();
		if (StringUtils.isBlank(user)) {
			user = tu.getCreationUser();
		}

		return user;
	}

	/**
	 * Compares the stored neighbour checksums of the match with those of the query segment; a
	 * blank match checksum never counts as a hit. The CRC match type is recorded before the check
	 * type is examined, so it is set even when the result is false. FULL needs both neighbours to
	 * match and PARTIAL either one, NONE always passes, and any other or null check type gives
	 * false.
	 */
	private boolean isGoldenByCRC(final Match tu, final XliffSegment docSegment) {

		final String docPrevMd5 = docSegment.getPreviousMd5Checksum();
		final String docNextMd5 = docSegment.getNextMd5Checksum();

		final String tuPrevMd5 = tu.getPreviousMd5Checksum();
		final String tuNextMd5 = tu.getNextMd5Checksum();

		final boolean preICE = StringUtils.isNotBlank(tuPrevMd5) && tuPrevMd5.equals(docPrevMd5);
		final boolean postICE = StringUtils.isNotBlank(tuNextMd5) && tuNextMd5.equals(docNextMd5);

		setCrcMatchType(tu, preICE, postICE);

		if (PenalizerConfiguration.CRCCheckType.FULL.equals(_penalizerConfig.getCRCCheckType()) && preICE && postICE)
			return true;
		if (PenalizerConfiguration.CRCCheckType.PARTIAL.equals(_penalizerConfig.getCRCCheckType()) && (preICE || postICE))
			return true;
		if (PenalizerConfiguration.CRCCheckType.NONE.equals(_penalizerConfig.getCRCCheckType()))
			return true;

		return false;
	}

	/**
	 * Sums four independent checks on text without tags: special characters, whitespace, case and
	 * punctuation. Each is scored only when its difference count is above zero. Exact matches are
	 * checked more strictly than fuzzy ones, and fuzzy ones also get moderated amounts through
	 * computePenalty.
	 */
	private int penalizeContent(final Match tu, final XliffSegment docSegment) {
		final MatchEvaluation evaluation = tu.getEvaluation();

		final boolean bIsFuzzy = tu.getScore() < 100;
		String sDocSeg = docSegment.getSource().extractTextOnly();
		String sMemSeg = StringUtils.join(tu.getSourceList().getTextList().toArray(), "");

		int iDiff = 0;
		int iPenalty = 0;
		// Holds indexes into the match text, not the document, that are already paired, so each
		// match character pairs with at most one document character.
		ArrayList<Integer> alDocPos = new ArrayList<>();
		char[] cDocSegChars = sDocSeg.toCharArray();
		char[] cMemSegChars = sMemSeg.toCharArray();
		String sSpecialChars = NonLiterals.getSpecialCharacters();

		// check for special chars in the doc.
		for (int i = 0; i < cDocSegChars.length; i++) {
			// Each special character of the document pairs with the first unpaired equal character
			// of the match; one with no partner counts one difference.
			if (sSpecialChars.indexOf(cDocSegChars[i]) > -1) {
				boolean bExists = false;
				for (int j = 0; j < cMemSegChars.length; j++) {
					if (cDocSegChars[i] == cMemSegChars[j] && !alDocPos.contains(j)) {
						bExists = true;
						alDocPos.add(j);
						break;
					}
				}

				if (!bExists) {
					iDiff++;
				}
			}
		}

		// Check the special chars in the memory
		for (int j = 0; j < cMemSegChars.length; j++) {
			// Each unpaired special character of the match also counts one, so a document
			// character X facing a differing match character Y counts 2 in total.
			if (sSpecialChars.indexOf(cMemSegChars[j]) > -1) {
				if (!alDocPos.contains(j)) {
					iDiff++;
				} else {
					// For exact matches a paired character must also sit in the same surroundings,
					// a window from two characters before it to one after. Example: match "abc-de"
					// at index 3 gives "bc-d", which must occur in the document text.
					if (!bIsFuzzy) {
						// get the chars around the special char
						int iDeb = 0;
						if ((j - 2) > 0)
							iDeb = j - 2;

						int iEnd = cMemSegChars.length - 1;
						if ((j + 2) < cMemSegChars.length)
							iEnd = j + 2;

						String sCharEnv = new String(cMemSegChars, iDeb, iEnd - iDeb);

						if (sDocSeg.indexOf(sCharEnv) == -1) {
							iDiff++;
						}
					}
				}
			}
		}

		if (iDiff > 0) {
			final double[] dSPECIALCHAR = new double[3];
			dSPECIALCHAR[0] = _penalizerConfig.getNonLiteralValue();
			dSPECIALCHAR[1] = _penalizerConfig.getNonLiteralMinValue();
			dSPECIALCHAR[2] = _penalizerConfig.getNonLiteralMaxValue();

			// Special characters and punctuation both use the non-literal value, minimum and
			// maximum.
			final int iSpecialCharPenalty = computePenalty(iDiff, dSPECIALCHAR, bIsFuzzy);
			iPenalty += iSpecialCharPenalty;

			// Update the evaluation:
			final MatchEvaluation.DetailedPenalty specialCharPenaltyInfo =
			        new MatchEvaluation.DetailedPenalty(iSpecialCharPenalty, dSPECIALCHAR[1], dSPECIALCHAR[2], iDiff);

			evaluation.setSpecialCharPenalty(specialCharPenaltyInfo);
		}

		/******************* White Spaces *******************/

		sDocSeg = NonLiterals.reduceDashQuotesApostrophes(sDocSeg);
		sMemSeg = NonLiterals.reduceDashQuotesApostrophes(sMemSeg);
		cDocSegChars = sDocSeg.toCharArray();
		cMemSegChars = sMemSeg.toCharArray();
		final String sDocSegLowerCase = sDocSeg.toLowerCase(); // Used later in the whitespaces algorithm
		iDiff = 0;
		alDocPos.clear();
		Matcher matcher;

		// A leading or trailing space on only one side counts one difference each.
		iDiff = 0;

		// Check matches with missed white spaces (case only)
		// Start
		if (sDocSeg.startsWith(" ")) {
			if (!sMemSeg.startsWith(" ")) {
				iDiff++;
			}
		} else {
			if (sMemSeg.startsWith(" ")) {
				iDiff++;
			}
		}

		// End
		if (sDocSeg.endsWith(" ")) {
			if (!sMemSeg.endsWith(" ")) {
				iDiff++;
			}
		} else {
			if (sMemSeg.endsWith(" ")) {
				iDiff++;
			}
		}

		// check for additional white spaces in doc segment
		matcher = _spaceBlockPattern.matcher(sDocSeg);
		// Each run of two or more spaces in the document counts one, and each such run in the
		// match takes one back when explained. Matching runs therefore cancel, and the count may
		// end below zero, which gives no penalty.
		while (matcher.find()) {
			iDiff++;
		}

		// Check additional white spaces in memory segment
		matcher = _spaceBlockPattern.matcher(sMemSeg);
		while (matcher.find()) {
			// For exact matches a run only cancels when its lowercase surroundings, two characters
			// before through two after, occur in the lowercase document; in "ab  cd" the run at
			// 2..4 gives the window "ab  c". Fuzzy matches cancel every run, so only the counts
			// are compared.
			if (!bIsFuzzy) {
				// get the preceding and following chars of the whitespace block
				final int iStartPos = matcher.start();
				final int iEndPos = matcher.end();

				int iDeb = 0;
				if ((iStartPos - 2) > 0)
					iDeb = iStartPos - 2;

				int iEnd = cMemSegChars.length - 1;
				if ((iEndPos + 2) < cMemSegChars.length)
					iEnd = iEndPos + 2;

				String sCharEnv = new String(cMemSegChars, iDeb, iEnd - iDeb);

				sCharEnv = sCharEnv.toLowerCase();// Compare in lower case
				if (sDocSegLowerCase.indexOf(sCharEnv) > -1) {
					// situation were whitespace is the only difference
					iDiff--;
				}
			} else {
				// for fuzzy ignore only count the amount.
				iDiff--;
			}
		}

		// check for extra tabs sequences in Doc Segment
		matcher = _tabPattern.matcher(sDocSeg);
		// Each control-whitespace character counts one, not each sequence, because the pattern
		// matches single characters.
		while (matcher.find()) {
			iDiff++;
		}

		// check extra tabs sequences in Mem Segment
		matcher = _tabPattern.matcher(sMemSeg);
		while (matcher.find()) {
			// Same cancel rule as for space runs, with a window from two characters before the tab
			// to one after it.
			if (!bIsFuzzy) {
				// get the preceding and following chars of the tab sequence
				final int iPos = matcher.start();
				int iDeb = 0;
				int iEnd;
				if ((iPos - 2) > 0) {
					iDeb = iPos - 2;
				}
				iEnd = cMemSegChars.length - 1;
				if ((iPos + 2) < cMemSegChars.length) {
					iEnd = iPos + 2;
				}
				String sCharEnv = new String(cMemSegChars, iDeb, iEnd - iDeb);
				sCharEnv = sCharEnv.toLowerCase();// Compare in lower case
				// compare with doc segment
				if (sDocSegLowerCase.indexOf(sCharEnv) > -1) {
					// situation were tab sequence is the only difference
					iDiff--;
				}
			} else {
				// for fuzzy ignore only count the amount.
				iDiff--;
			}
		}

		if (iDiff > 0) {
			final double[] dWHITESPACE = new double[3];
			dWHITESPACE[0] = _penalizerConfig.getWhitespaceValue();
			dWHITESPACE[1] = _penalizerConfig.getWhitespaceMinValue();
			dWHITESPACE[2] = _penalizerConfig.getWhitespaceMaxValue();

			final int iWhiteSpacePenalty = computePenalty(iDiff, dWHITESPACE, bIsFuzzy);
			iPenalty += iWhiteSpacePenalty;

			// update detailed evaluation:
			final MatchEvaluation.DetailedPenalty whiteSpacePenaltyInfo =
			        new MatchEvaluation.DetailedPenalty(iWhiteSpacePenalty, dWHITESPACE[1], dWHITESPACE[2], iDiff);

			evaluation.setWhiteSpacePenalty(whiteSpacePenaltyInfo);
		}

		/******************* Case Sensitive *******************/

		sDocSeg = sDocSeg.trim();
		// Before the case check both texts are trimmed, space runs become one space and each
		// control-whitespace character becomes a space, so spacing no longer affects the words.
		sDocSeg = _spaceBlockPattern.matcher(sDocSeg).replaceAll(" ");
		sDocSeg = _tabPattern.matcher(sDocSeg).replaceAll(" ");
		cDocSegChars = sDocSeg.toCharArray();

		sMemSeg = sMemSeg.trim();
		sMemSeg = _spaceBlockPattern.matcher(sMemSeg).replaceAll(" ");
		sMemSeg = _tabPattern.matcher(sMemSeg).replaceAll(" ");
		cMemSegChars = sMemSeg.toCharArray();

		iDiff = 0;
		alDocPos.clear();
		// split into words

		final String[] sAllDocWords = _punctuationPattern.split(sDocSeg, -1);
		final String[] sAllMemWords = _punctuationPattern.split(sMemSeg, -1);

		// depunctuate Word arrays (remove punctuation where no ambiguity)
		for (int i = 0, maxi = sAllDocWords.length; i < maxi; i++) {
			sAllDocWords[i] = removePunctuationHelper(sAllDocWords[i]);
		}
		for (int i = 0, maxi = sAllMemWords.length; i < maxi; i++) {
			sAllMemWords[i] = removePunctuationHelper(sAllMemWords[i]);
		}

		// count and list changed DocSeg words to check format !=
		for (int i = 0, maxi = sAllDocWords.length; i < maxi; i++) {
			// Each document word pairs with the first unpaired match word equal to it ignoring
			// case, and counts one difference when the case differs. A word equal only to already
			// paired words keeps searching and stays unpaired if none is left.
			final String docWord = sAllDocWords[i];
			if (!StringUtils.isBlank(docWord)) {
				for (int j = 0, maxj = sAllMemWords.length; j < maxj; j++) {
					final String memWord = sAllMemWords[j];
					if (!StringUtils.isBlank(memWord) && docWord.equalsIgnoreCase(memWord)) {
						if (!docWord.equals(memWord) && !alDocPos.contains(j)) {
							iDiff++;
						}
						if (!alDocPos.contains(j)) {
							alDocPos.add(j);
							break;
						}
					}
				}
			}
		}

		// A flat amount whatever the count: "Hello world" against "hello World" gives two
		// differences but one case penalty, not moderated for fuzzy matches.
		if (iDiff > 0) {
			// Apply penalty along with current modifier
			final int iCasePenalty = _penalizerConfig.getCaseValue();
			iPenalty += iCasePenalty;

			// update detailed evaluation:
			final MatchEvaluation.DetailedPenalty casePenaltyInfo =
			        new MatchEvaluation.DetailedPenalty(iCasePenalty, 1.0, 1.0, iDiff);
			evaluation.setCasePenalty(casePenaltyInfo);
		}

		/******************* Punctuation *******************/

		sDocSeg = sDocSeg.toLowerCase();
		// Lowercasing stops the punctuation windows from differing on case alone, which the case
		// check has already scored.
		cDocSegChars = sDocSeg.toCharArray();
		sMemSeg = sMemSeg.toLowerCase();
		cMemSegChars = sMemSeg.toCharArray();
		iDiff = 0;
		alDocPos.clear();
		// Check punctuations
		final String sPunctuations = NonLiterals.getPunctuation();

		// check for punctuation in the doc.
		for (int i = 0; i < cDocSegChars.length; i++) {
			// Same pairing and window rules as the special-character check, applied to punctuation
			// characters on the trimmed, collapsed, lowercase texts.
			if (sPunctuations.indexOf(cDocSegChars[i]) > -1) {
				boolean bNotExists = true;
				for (int j = 0; j < cMemSegChars.length; j++) {
					if (cDocSegChars[i] == cMemSegChars[j] && !alDocPos.contains(j)) {
						bNotExists = false;
						alDocPos.add(j);
						break;
					}
				}
				if (bNotExists) {
					iDiff++;
				}
			}
		}

		// Check the punctuations in the memory
		for (int j = 0; j < cMemSegChars.length; j++) {
			if (sPunctuations.indexOf(cMemSegChars[j]) > -1) {
				if (!alDocPos.contains(j)) {
					iDiff++;
				} else if (!bIsFuzzy) {
					// get the chars around the punctuation char
					int iDeb = 0;
					if ((j - 2) > 0)
						iDeb = j - 2;

					int iEnd = cMemSegChars.length - 1;
					if ((j + 2) < cMemSegChars.length)
						iEnd = j + 2;

					final String sCharEnv = new String(cMemSegChars, iDeb, iEnd - iDeb);

					if (sDocSeg.indexOf(sCharEnv) == -1) {
						iDiff++;
					}
				}
			}
		}

		if (iDiff > 0) {
			final double[] dPUNCTUATION = new double[3];
			dPUNCTUATION[0] = _penalizerConfig.getNonLiteralValue();
			dPUNCTUATION[1] = _penalizerConfig.getNonLiteralMinValue();
			dPUNCTUATION[2] = _penalizerConfig.getNonLiteralMaxValue();
			final int iPunctuationPenalty = computePenalty(iDiff, dPUNCTUATION, bIsFuzzy);
			iPenalty += iPunctuationPenalty;

			// update detailed evaluation:
			final MatchEvaluation.DetailedPenalty punctuationPenaltyInfo =
			        new MatchEvaluation.DetailedPenalty(iPunctuationPenalty, dPUNCTUATION[1], dPUNCTUATION[2], iDiff);

			evaluation.setPunctuationPenalty(punctuationPenaltyInfo);
		}

		return iPenalty;
	}

	/**
	 * Adds the origin penalties and records each in the evaluation: private or public for remote
	 * matches, remote or local for every match, secondary TM, alignment or MT user, and attribute
	 * penalties when configured. Example: a remote private match from a secondary TM gets private
	 * + remote + secondary.
	 */
	private int penalizeExternal(final Match tu, final Map<String, String> attributeMap) {
		int result = 0;
		final MatchEvaluation evaluation = tu.getEvaluation();

		// Private predominates over Public
		if (tu.isRemote()) {
			if (tu.isPrivate()) {
				evaluation.setPrivatePenalty(_penalizerConfig.getPrivateTuValue());
				result += _penalizerConfig.getPrivateTuValue();
			} else {
				evaluation.setPublicPenalty(_penalizerConfig.getPublicTuValue());
				result += _penalizerConfig.getPublicTuValue();
			}
		}

		if (tu.isRemote()) {
			evaluation.setRemotePenalty(_penalizerConfig.getRemoteTmValue());
			result += _penalizerConfig.getRemoteTmValue();
		} else {
			evaluation.setLocalPenalty(_penalizerConfig.getLocalTmValue());
			result += _penalizerConfig.getLocalTmValue();
		}

		if (tu.isSecondary()) {
			evaluation.setSecondaryTmPenalty(_penalizerConfig.getSecondaryTmValue());
			result += _penalizerConfig.getSecondaryTmValue();
		}

		final String creationUser = getEffectiveUser(tu);
		// Alignment and MT users exclude each other, so at most one of these two penalties
		// applies.
		if (ALIGNMENT_USER.equals(creationUser) || ALIGNMENT_USER2.equals(creationUser)) {
			evaluation.setAlignmentPenalty(_penalizerConfig.getAlignValue());
			result += _penalizerConfig.getAlignValue();
		} else if (MT_USER.equals(creationUser)) {
			evaluation.setMachineTranslationPenalty(_penalizerConfig.getMtValue());
			result += _penalizerConfig.getMtValue();
		}

		if (_penalizerConfig.getPenalizableAttributesConfiguration() != null) {
			final int penalty = _attributePenalizator.penalizeAttributes(tu, attributeMap);
			evaluation.setAttributePenalty(penalty);
			result += penalty;
		}

		return result;
	}

	/**
	 * Decides golden status from attribute specs, when any are configured, and from neighbour
	 * checksums, only in context mode. With both active both must pass, with one active that one
	 * decides, and with neither the match stays non-golden.
	 */
	private void penalizeGoldenTu(final Match tu, final XliffSegment docSegment,
	        final Map<String, String> attributeMap, final boolean contextMode,
	        final PenalizerGoldenAttributeConfiguration config) {
		final MatchEvaluation evaluation = tu.getEvaluation();
		evaluation.setGoldenTu(false);

		final boolean hasGoldenAttributeConfig = (config != null) && CollectionUtils.isNotEmpty(config.getSpecs());
		final boolean isGoldenByAttributes =
			hasGoldenAttributeConfig && _attributePenalizator.isGoldenByAttributes(tu, attributeMap);
		// Short-circuits outside context mode, so isGoldenByCRC, and with it the CRC match type,
		// runs only in context mode.
		final boolean isGoldenByCRC = contextMode && isGoldenByCRC(tu, docSegment);

		if (debug) {
			LOGGER.debug("------");
			LOGGER.debug("Golden TU check: "
			        + ((hasGoldenAttributeConfig) ? "*" : "") + "isGoldenByAttributes=" + isGoldenByAttributes
			        + ((contextMode) ? " *" : " ") + "isGoldenByCRC=" + isGoldenByCRC);
		}

		if (contextMode && hasGoldenAttributeConfig) {
			evaluation.setGoldenTu(isGoldenByAttributes && isGoldenByCRC);
		} else if (contextMode) {
			evaluation.setGoldenTu(isGoldenByCRC);
		} else if (hasGoldenAttributeConfig) {
			evaluation.setGoldenTu(isGoldenByAttributes);
		}

		if (debug) {
			LOGGER.debug("FINAL golden status=" + evaluation.isGoldenTu());
			LOGGER.debug("------");
		}
	}

	/**
	 * Applies only to matches still at 100 or more and only when the single-word value is
	 * non-zero. With a configured word list the clean source text must equal an entry exactly.
	 * With no list it must be letters only, so "Hello" is penalized and "Hello world" is not.
	 */
	private void penalizeSingleWords(final Match tu) {
		if (tu.getScore() < 100 || _penalizerConfig.getSingleWordValue() == 0) {
			return;
		}

		final String sMemSeg = tu.getCleanSourceText();

		boolean found = false;

		final List<String> words = _penalizerConfig.getSingleWordList();
		if (!CollectionUtils.isEmpty(words)) {

			for (int i = 0, max = words.size(); i < max; i++) {
				final String word = words.get(i);
				if (word.equals(sMemSeg)) {
					found = true;
					break;
				}
			}
		} else {
			found = re_singleWords.matcher(sMemSeg).matches();
		}

		if (found) {
			final int penalty = _penalizerConfig.getSingleWordValue();
			tu.getEvaluation().setSingleWordPenalty(penalty);
			tu.getEvaluation().setPenalty(tu.getEvaluation().getPenalty() + penalty);
			// Not clamped; a penalized 100 becomes for example 99 and then loses golden status in
			// penalizeMatchesInternal.
			tu.setScore(tu.getScore() - penalty);
		}
	}

	/* Removes special char plus literals (e.g. :word ) */

	private String removePunctuationHelper(String word) {
		// Only words containing a special character change. For each special character in turn,
		// one leading occurrence is dropped, and one trailing occurrence too if it is also the
		// first in the word. "XwordX" loses both X, while "aXbX" keeps its last X because indexOf
		// finds the inner one.
		final Matcher specialCharMatcher = _specialCharPattern.matcher(word);
		if (specialCharMatcher.find()) {
			final String spchars = NonLiterals.getSpecialCharacters();
			for (int i = 0, max = spchars.length(); i < max; i++) {
				final char spchar = spchars.charAt(i);
				if (word.indexOf(spchar) == 0) {
					word = word.substring(1);
				}
				// Without the empty check a word reduced to "" would pass, since indexOf and
				// length - 1 both give -1, and substring would then throw.
				if (!word.isEmpty() && word.indexOf(spchar) == (word.length() - 1)) {
					word = word.substring(0, word.length() - 1);
				}
			}
		}
		return word;
	}

	/**
	 * 2 when both neighbours matched, 1 when one did, 0 otherwise.
	 */
	private void setCrcMatchType(final Match tu, final boolean preICE, final boolean postIce) {
		int type = 0;
		if (preICE && postIce)
			type = 2;
		else if (preICE || postIce)
			type = 1;
		tu.setCrcMatchType(type);
	}

	/**
	 * Penalizes disagreeing translations among the top matches and marks them duplicated. Outside
	 * context mode a lone match needs no check. In context mode it still goes through, so a single
	 * golden match is moved to the front.
	 */
	void penalizeMultipleTranslations(final List<Match> matches, final boolean contextMode) {

		if (debug) {
			LOGGER.debug("-----------");
			LOGGER.debug("Multiple Translation Check on " + matches.size() + " matches.");
		}

		if (matches.size() == 0)
			return;
		if ((matches.size() == 1) && !contextMode)
			return;

		final List<Match> contextMatches = new ArrayList<> ();
		final List<Match> otherMatches = new ArrayList<> ();
		for (int i = 0, max = matches.size(); i < max; i++) {
			final Match match = matches.get(i);

			// A match counts as top when its score is at least 100 minus its own attribute
			// penalty: with an attribute penalty of 5, a match at 95 qualifies and one at 94 is
			// left untouched. Golden ones form the context group and the rest the other group.
			final int cutoff = 100 - match.getEvaluation().getAttributePenalty();

			if (match.getScore() >= cutoff) { // best context matches are the ones
												// that are
												// unmodified (score == 100%)
				if (match.getEvaluation().isGoldenTu()) {
					contextMatches.add(match);
				} else {
					otherMatches.add(match);
				}

			}
		}

		if (debug) {
			LOGGER.debug("-----------");
			LOGGER.debug(
				"Multiple Translation Check: comparing " + contextMatches.size() +
			        " context matches and " + otherMatches.size() + " other matches.");
		}

		boolean penalizeOtherMatches = false;

		// Two or more golden matches are all marked duplicated. If any target differs from the
		// first, every one of them is penalized and the other group is forced to be penalized too.
		if (contextMatches.size() > 1) {
			final Match firstTu = contextMatches.get(0);
			final String referenceTranslation = firstTu.getXliffTargetContent();
			boolean sameTarget = true;

			for (int i = 1, max = contextMatches.size(); i < max; i++) {
				final Match comparedTu = contextMatches.get(i);
				firstTu.getEvaluation().setDuplicated(true);
				comparedTu.getEvaluation().setDuplicated(true);
				if (sameTarget && !referenceTranslation.equals(comparedTu.getXliffTargetContent()))
					sameTarget = false;
			}

			// now we penalize only contextMatches
			if (!sameTarget) {
				penalizeOtherMatches = true;
				if (debug) {
					LOGGER.debug("Multiple translations detected amongst context-matches, applying penalty "
					        + _penalizerConfig.getMultipleTransValue() + ", "
					        + (_penalizerConfig.isEnableMultiTransInContextTUs() ? "NOT revoking golden status but penalizing other matches."
					                : "revoking golden status and penalizing other matches."));
				}

				for (int i = 0, max = contextMatches.size(); i < max; i++) {
					final Match tu = contextMatches.get(i);

					final int penalty = _penalizerConfig.getMultipleTransValue();
					tu.getEvaluation().setMultipleTranslationsPenalty(penalty);
					tu.getEvaluation().setPenalty(tu.getEvaluation().getPenalty() + penalty);
					tu.setScore(tu.getScore() - penalty);

					// Golden status stays only when multiple translations are allowed in context
					// matches, and penalizeMatchesInternal still revokes it if the score dropped
					// below 100.
					if (!_penalizerConfig.isEnableMultiTransInContextTUs()) {
						tu.getEvaluation().setGoldenTu(false);
					}
				}
			}
		}

		// Other matches are penalized when their targets disagree or when the context group
		// disagreed. A single other match is thus penalized only in the forced case, and is then
		// also marked duplicated.
		if (otherMatches.size() > 0) {
			final Match firstTu = otherMatches.get(0);
			final String referenceTranslation = firstTu.getXliffTargetContent();
			boolean sameTarget = true;

			for (int i = 1, max = otherMatches.size(); i < max; i++) {
				final Match comparedTu = otherMatches.get(i);
				firstTu.getEvaluation().setDuplicated(true);
				comparedTu.getEvaluation().setDuplicated(true);
				if (sameTarget && !referenceTranslation.equals(comparedTu.getXliffTargetContent()))
					sameTarget = false;
			}

			// now we penalize only otherMatches
			if (sameTarget && !penalizeOtherMatches) {
				if (debug)
					LOGGER.debug("Other matches are all identical, no need to penalize.");
			} else {
				if (debug) {
					if (!sameTarget) {
						LOGGER.debug("Multiple translations detected amongst other matches, applying penalty "
						        + _penalizerConfig.getMultipleTransValue() + ".");
					} else if (penalizeOtherMatches) {
						LOGGER.debug("No multiple translations amongst other matches but forcibly applying penalty "
						        + _penalizerConfig.getMultipleTransValue() + ".");
					}
				}

				for (int i = 0, max = otherMatches.size(); i < max; i++) {
					final Match tu = otherMatches.get(i);
					tu.getEvaluation().setDuplicated(true);

					final int penalty = _penalizerConfig.getMultipleTransValue();
					tu.getEvaluation().setMultipleTranslationsPenalty(penalty);
					tu.getEvaluation().setPenalty(tu.getEvaluation().getPenalty() + penalty);
					tu.setScore(tu.getScore() - penalty);
				}
			}
		}

		// move all the contextMatches to the head of the result list
		for (int i = contextMatches.size() - 1; i >= 0; i--) {
			// Walking backwards and inserting each at index 0 keeps the context matches in their
			// relative order at the head of the list.
			final Match tu = contextMatches.get(i);
			if (matches.remove(tu)) {
				matches.add(0, tu);
			}
		}
	}

}
