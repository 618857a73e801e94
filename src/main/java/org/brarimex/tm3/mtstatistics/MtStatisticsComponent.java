/*
 * Measures how far translators changed machine-translated segments, as an analyzer component fed
 * one paragraph at a time. initialize must run first: it reads the locales and configuration and
 * builds the source and target word counters. beginDocument and endDocument bracket each document
 * and reset the per-document counters, and setTotalParagraphCount enables progress percentages.
 * process counts segments whose target is marked as an MT suggestion and takes the oldest
 * non-blank revision as the original MT output. It compares that output with the current target by
 * several measures, adding one MtSegmentInfo per analyzed segment to the returned bean.
 */
package org.brarimex.tm3.mtstatistics;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2.Diff;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2.DiffOperation;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.mtstatistics.linguisticeval.EvalHumanTrans;
import org.brarimex.tm3.mtstatistics.linguisticeval.SegmentEval;
import org.brarimex.tm3.mtstatistics.ter.TERalignment;
import org.brarimex.tm3.mtstatistics.ter.TERcalc;
import org.brarimex.tm3.util.XliffHelper;
import org.brarimex.tm3.wordcounter.WordCounter;
import org.brarimex.tm3.wordcounter.WordCounterFactory;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class MtStatisticsComponent implements AnalyzerComponent {

	private static final Log logger = LogFactory.getLog(MtStatisticsComponent.class);

	public final static String COMPONENTID = "MtStatistics";

	/**
	 * When true, MT segments whose edit status is not MODIFIED are still counted but are not
	 * analyzed; initialize reads this key with a default of false.
	 */
	public final static String CONFIG_MTSTATISTICS_EXCLUDE_UNMODIFIED = "mtstatistics.exclude.unmodified";

	/**
	 * Orders revisions newest first by comparing the second timestamp to the first;
	 * getOriginalMtTargetText reverses it to walk them oldest first.
	 */
	private static Comparator<XliffAltTranslation> s_revisionComparator = 
		new Comparator<XliffAltTranslation>() {

		@Override
		public int compare(XliffAltTranslation o1, XliffAltTranslation o2) {
			Date date1 = o1.getTimestamp();
			Date date2 = o2.getTimestamp();

			return date2.compareTo(date1);
		}
	};
	public static final String CONFIG_WORDCOUNTER_STRATEGY = "mtstatistics.wordcounter.strategy";

	private Locale sourceLocale = null;

	private Locale targetLocale = null;

	private AnalyzerNotificationCallback listener;

	private String currentDocument = null;

	/**
	 * Paragraphs handled in the current document, reset by beginDocument; this is the numerator of
	 * the progress percentage.
	 */
	private int currentParagraphCount = 0;

	private int currentSegmentCount = 0;

	/**
	 * Denominator of the progress percentage; while it stays 0, speak reports 0 percent.
	 */
	private int totalParagraphCount = 0;

	@SuppressWarnings("unused")
	private String defaultUser = System.getProperty("user.name", "system");

	private Date sessionStart = null;

	WordCounter sourceWordCounter = null;
	WordCounter targetWordCounter = null;
	WordCounter targetHyposhWordCounter = null;

	Configuration config;

	boolean excludeUnModified;

	public MtStatisticsComponent() {
		super();
	}

	/**
	 * Must precede process, because the word counters and the excludeUnModified flag used there
	 * are set only here; both counters use the same configured strategy name with different
	 * locales.
	 */
	public void initialize(AnalyzerConfiguration configuration, AnalyzerNotificationCallback callback) throws InitializeException {
		this.listener = callback;
		sourceLocale = configuration.getSourceLocale();
		targetLocale = configuration.getTargetLocale();
		config = configuration.getConfiguration();

		String wcStrategy = config.getString(CONFIG_WORDCOUNTER_STRATEGY);
		sourceWordCounter = new WordCounterFactory().getWordCounter(wcStrategy, sourceLocale, config);
		targetWordCounter = new WordCounterFactory().getWordCounter(wcStrategy, targetLocale, config);

		sessionStart = new Date();
		excludeUnModified = config.getBoolean(CONFIG_MTSTATISTICS_EXCLUDE_UNMODIFIED, false);
	}

	public void endSession() {
		if (logger.isDebugEnabled()) {
			logger.debug("MtStatisticsComponent: closing session and TMs");
		}
	}

	public void beginDocument(AnalysisDocument document) {
		if (logger.isDebugEnabled()) {
			logger.debug("MtStatisticsComponent: starting document " + document.getName());
		}
		currentDocument = document.getName();
		currentParagraphCount = 0;
		currentSegmentCount = 0;
	}

	public void endDocument(AnalysisDocument document) {
		if (logger.isDebugEnabled()) {
			logger.debug("MtStatisticsComponent: ending document " + document.getName());
		}
		currentDocument = null;
	}

	/**
	 * Returns an empty bean for an empty paragraph. Every segment adds to the segment count, but
	 * only targets with the MT_SUGGESTION state qualifier go further. Such a segment is analyzed
	 * when its original MT text is non-blank and either it is MODIFIED or excludeUnModified is
	 * false. A blank original is counted as hypothesis-not-found instead.
	 */
	@Override
	public MtStatisticsInfoBean process(XliffParagraphHolder paragraphHolder) throws TmException { 
		// Incremented before speak, so the reported percentage includes the paragraph now being
		// handled; paragraph 3 of 12 reports 25.
		currentParagraphCount++;
		speak("");

		XliffParagraph paragraph = paragraphHolder.getParagraph();

		// Initialize a result bean
		MtStatisticsInfoBean result = new MtStatisticsInfoBean();
		
		if (paragraph.isEmpty()) {
			return result;
		}

		// iterate over segments, gather MT data
		List<XliffSegment> segments = XliffHelper.getSegmentsAsList(paragraph);
		int max = segments.size();
		for (int i = 0; i < max; i++) {
			XliffSegment segment = segments.get(i);
			XliffSource source = segment.getSource();
			XliffTarget target = segment.getTarget();
			
			currentSegmentCount++;
			result.addSegmentCount();
			
			// Is this MT segment?
			if ((target != null) && XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(target.getStateQualifier())) {
				
				result.addMtCount();
				
				// if Segment has not been modified
				if (!XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus())) {					

					result.addMtNotModifiedCount();
					
					// skip unmodified segments when configured to exclude them
					if (excludeUnModified) {
						// Only the analysis is skipped; the MT and not-modified counts were
						// already added above.
						continue;
					}
				}		
				
				String sourceWithoutTags = source.getTextWithWhite();
				
				String targetHypothesis = getOriginalMtTargetText(segment);	// The origMtTarget
				String targetCurrent = target.getTextWithWhite(); 	// The current target
				
				// getOriginalMtTargetText returns an empty string when no revision has text, and
				// such a segment cannot be compared.
				if (StringUtils.isNotBlank(targetHypothesis)) {
					
					String segId = segment.getId();
					
					int numWordsSource = sourceWordCounter.count(segment).getWordCount();
					int numWordsTarget = targetWordCounter.countTarget(segment).getWordCount();
					// the target strategy has already counted the current target; hence, reset. 
					WordCounterStrategy strategy = targetWordCounter.getStrategy();
					// numWordsTarget was read before this reset, and that order must stay;
					// afterwards the shared strategy of targetWordCounter holds the hypothesis
					// count.
					strategy.reset();
					strategy.countText(targetHypothesis);
					int numWordsTargetHypothesis = strategy.getWordCount();
					
					result.addMtAnalyzedSegmentCount();
					result.addMtAnalyzedWordCount(numWordsTarget);

					// Each measure takes the original MT text first and the current target second;
					// the word diffs are computed once and reused for the word-based distance, the
					// WER and the linguistic counts.
					int levenshtein = getLevenshteinDistance(targetHypothesis, targetCurrent);
					float levenshteinPct = getLevenshteinDistancePercentage(levenshtein, targetHypothesis, targetCurrent);
					List<Diff> targetWordDiff = getWordDiffs(targetHypothesis, targetCurrent);
					List<Diff> targetCharacterDiff = getCharacterDiffs(targetHypothesis, targetCurrent);
					int levenshteinFromWordDiffs = getLevenshteinDistanceViaWordDiffs(targetWordDiff);
					float WER = getWordErrorRate(targetWordDiff, numWordsTarget);
					TERalignment _TERalignment = getTranslationErrorRate(targetHypothesis, targetCurrent);
					SegmentEval segmentEval = getLinguisticCounts(segId, targetHypothesis, targetCurrent, targetWordDiff);
					
					MtSegmentInfo mtSegmentInfo = new MtSegmentInfo(segId, levenshtein, levenshteinPct, 
							levenshteinFromWordDiffs, WER, _TERalignment, 
							numWordsSource, numWordsTarget, numWordsTargetHypothesis, 
							sourceWithoutTags, targetHypothesis, targetCurrent, 
							targetWordDiff, targetCharacterDiff, segmentEval);
					result.addMtSegmentInfo(mtSegmentInfo);
					if (logger.isDebugEnabled()) {
						logger.debug(mtSegmentInfo.toString());
					}

				} else {
					result.addMtHypothesisNotFoundCount();					
				}
			}
		}
		
		return result;
	}

	private List<Diff> getWordDiffs(String orginalMtTarget, String currentTarget) {
		DiffMatchPatch2 dmp = new DiffMatchPatch2();
		return dmp.diffMainAtWordLevel(orginalMtTarget, currentTarget);
	}

	private List<Diff> getCharacterDiffs(String orginalMtTarget, String currentTarget) {
		DiffMatchPatch2 dmp = new DiffMatchPatch2();
		return dmp.diffMain(orginalMtTarget, currentTarget);
	}

	private int getLevenshteinDistance(String orginalMtTarget, String currentTarget) {
		return StringUtils.getLevenshteinDistance(orginalMtTarget, currentTarget);
	}

	private int getLevenshteinDistanceViaWordDiffs(List<Diff> diffs) {
		DiffMatchPatch2 dmp = new DiffMatchPatch2();
		return dmp.diffLevenshtein(diffs);				
	}

	/**
	 * Divides by the longer text's length: a distance of 3 with lengths 10 and 12 gives 300/12 =
	 * 25.0. process only calls this with a non-blank hypothesis, so the divisor is at least 1.
	 */
	private float getLevenshteinDistancePercentage(int levenshtein, String origMtTarget, String currentTarget) {
		int total = Math.max(origMtTarget.length(), currentTarget.length()); 
		return ((100.0f*levenshtein)/total);
	}

	/**
	 * Returns -1 when the diffs are null or the word count is not positive. A DELETE directly
	 * followed by an INSERT counts as one substitution and consumes both diffs. Any other DELETE
	 * counts as a deletion, each INSERT as an insertion, and any other operation adds nothing.
	 */
	private float getWordErrorRate(List<Diff> wordLevelDiffs, int totalNumWordsCurrentTarget) {
		float WER = -1.0f;
		int insertions = 0;
		int deletions = 0;
		int substitutions = 0;
		if (wordLevelDiffs != null && totalNumWordsCurrentTarget > 0) {

			// analyze the diffs
			for (int i = 0; i < wordLevelDiffs.size(); i++) {
				Diff aDiff = wordLevelDiffs.get(i);
				switch (aDiff.getOperation()) {
				case INSERT:
					insertions++;
					continue;
				case DELETE:
					if ((i < (wordLevelDiffs.size() - 1)) && (wordLevelDiffs.get(i + 1).getOperation().compareTo(DiffOperation.INSERT) == 0)) {
						substitutions++;
						i++;
					} else {
						deletions++;
					}
					continue;
				default:
				}
			}

			// S, D & I are summations and D & C are mutually exclusive, hence N=S+D+C.
			int corrects = totalNumWordsCurrentTarget - (substitutions + deletions);			
			// N reduces to totalNumWordsCurrentTarget. With 5 words and the diffs DELETE, INSERT,
			// INSERT, S=1 and I=1, so WER = 2/5 = 0.4.
			int N = (substitutions + deletions + corrects);
			WER = (float) (substitutions + deletions + insertions)/N;
		}
		return WER;
	}

	private TERalignment getTranslationErrorRate(String orginalMtTarget, String currentTarget) {
		return TERcalc.TER(orginalMtTarget, currentTarget);
	}

	/**
	 * Wraps the segment id, both texts and the word diffs in a SegmentEval, and returns whatever
	 * EvalHumanTrans.processSegment produces from it.
	 */
	private SegmentEval getLinguisticCounts(String segId, String orginalMtTarget, String currentTarget, List<Diff> targetWordDiff) {
		EvalHumanTrans eval = new EvalHumanTrans();
	    return eval.processSegment(new SegmentEval(segId, orginalMtTarget, currentTarget, targetWordDiff));
	}

	/**
	 * Sorts the revision list returned by the segment in place. It returns an empty string when no
	 * revision has non-blank target text.
	 */
	private String getOriginalMtTargetText(XliffSegment segment) {
		String result = "";

		List<XliffAltTranslation> revs = segment.getAllSegmentRevision();
		// Oldest revision first; the first non-blank target is taken as the original MT output
		Collections.sort(revs, Collections.reverseOrder(s_revisionComparator));
		for (XliffAltTranslation rev : revs) {
			if (StringUtils.isNotBlank(rev.getTarget().getTextWithWhite())) {
				result = rev.getTarget().getTextWithWhite();
				break;
			}
		}

		return result;
	}

	/**
	 * Sends only a percentage, with -1 for the unknown counts, and does nothing when no listener
	 * was given to initialize.
	 */
	private void speak(String message) {
		if (listener == null)
			return;

		int percentage = 0;
		if (totalParagraphCount > 0) {
			percentage = currentParagraphCount * 100 / totalParagraphCount;
		}
		// Only the percentage is known
		listener.handleProgress(currentDocument, -1, -1, percentage, message);
	}

	public String getComponentId() {
		return COMPONENTID;
	}

	public void setTotalParagraphCount(int count) {
		this.totalParagraphCount = count;
	}
}
