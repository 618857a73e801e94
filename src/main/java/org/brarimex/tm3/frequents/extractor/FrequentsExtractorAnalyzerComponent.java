/*
 * Finds source segments that recur often enough to be extracted, and records per paragraph how
 * many segments, words, repeats and ignored segments it saw in a FrequentsInfoBean. initialize
 * reads the settings, connects to the leverage TM if login URLs are configured, and builds one
 * temporary TM that lasts for the whole session. For each processable segment, process checks the
 * temporary TM first and asks the leverage TM only when the temporary TM has no exact or 100% hit.
 * Each newly seen segment is added to the temporary TM, so later copies count as repeats.
 * endSession disconnects both TMs, and progress goes to the callback as a paragraph percentage.
 */
package org.brarimex.tm3.frequents.extractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmMultiException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.commonlayer.TmRepositoriesProvider;
import org.brarimex.tm3.frequents.utils.TempTm;
import org.brarimex.tm3.leverager.utils.SetupHelper;
import org.brarimex.tm3.leveragesupport.AnalysisHelper;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.LeverageSupport;
import org.brarimex.tm3.leveragesupport.LeverageSupportFactory;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.util.XliffHelper;
import org.brarimex.tm3.wordcounter.WordCountInfoBean;
import org.brarimex.tm3.wordcounter.WordCounter;
import org.brarimex.tm3.wordcounter.WordCounterFactory;

public class FrequentsExtractorAnalyzerComponent implements AnalyzerComponent {

	private static final Log logger = LogFactory.getLog(FrequentsExtractorAnalyzerComponent.class);

	public static final String COMPONENTID = "frequentsextractor";

	/**
	 * Empty static map handed to every TM query as its attribute map; it is shared by all
	 * instances.
	 */
	private static final Map<String, String> DUMMY_ATTRIBUTES = new HashMap<String, String>();
	private boolean ignoreWhitespace;
	private LeverageSupport leverageSupport;

	private boolean ignoreExacts;
	/**
	 * Occurrence count at which a segment is collected; initialize rejects values of zero or less.
	 */
	private int repetitionsThreshold;
	private boolean ignoreContextMatches;
	private boolean ignoreLockedMatches;
	private WordCounter wordcounter;
	private SetupHelper setupHelper;
	private PenalizerConfiguration penalizerConfiguration;

	/**
	 * Created in initialize, so beginDocument, endDocument and process fail with a
	 * NullPointerException if they run before it.
	 */
	private HiddenSegmentsFilter _hiddenSegmentsFilter;

	private TmRepositoriesProvider tm;
	/**
	 * Not reset by beginDocument, so repeats are counted across every document of the session
	 * until endSession.
	 */
	private TempTm tempTm;

	private AnalyzerNotificationCallback listener;
	private String currentDocument = null;
	/**
	 * Reset per document in beginDocument and incremented in process; speak divides it by
	 * totalParagraphCount.
	 */
	private int currentParagraphCount = 0;
	private int totalParagraphCount = 0;
	/**
	 * Minimum score set on every leverage TM query; overridden by "tm.fuzzythreshold".
	 */
	private int fuzzyThreshold = 100;
	/**
	 * Passed to the temporary TM as its fuzzy repetition threshold; negative configured values are
	 * replaced by 100.
	 */
	private int fuzzyRepetitionMinScore = 100;

	private Locale sourceLocale = null;
	private Locale targetLocale = null;

	private List<String> tmLogin;

	/**
	 * Sets the same defaults as the field initializers; initialize uses these values as fallbacks
	 * for missing settings.
	 */
	public FrequentsExtractorAnalyzerComponent() {
		fuzzyThreshold = 100;
		fuzzyRepetitionMinScore = 100;

		tempTm = null;
		tm = null;
		sourceLocale = null;
		targetLocale = null;
		ignoreWhitespace = false;
		ignoreExacts = false;
		repetitionsThreshold = 1;
		ignoreContextMatches = false;
		ignoreLockedMatches = false;
	}

	@Override
	public void beginDocument(AnalysisDocument document) {
		currentDocument = document.getName();
		currentParagraphCount = 0;
		getHiddenSegmentsFilter().initializeFilter();
	}

	@Override
	public void endDocument(AnalysisDocument document) {
		// Zeroed so speak reports 0% until setTotalParagraphCount is called again for the next
		// document.
		totalParagraphCount = 0;

		if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
			logger.warn(String.format("Count of hidden segments %s in file %s",
					getHiddenSegmentsFilter().getCountOfHiddenSegments(), document.getName()));
		}
	}

	@Override
	public void endSession() {
		// Each disconnect method nulls its field afterwards, so a second endSession does nothing.
		disconnectTm();
		disconnectTempTm();
	}

	@Override
	public String getComponentId() {
		return COMPONENTID;
	}

	public PenalizerConfiguration getPenalizerConfiguration() {
		return penalizerConfiguration;
	}

	@Override
	public void initialize(AnalyzerConfiguration configuration, AnalyzerNotificationCallback callback)
			throws InitializeException {
		try {
			// The listener is set first so that speak, called while connecting to the TM below,
			// can already report.
			listener = callback;
			setupHelper = new SetupHelper(configuration.getConnectorHelper(), configuration.getConnectionInfoHelper(),
					configuration.getConfiguration());
			sourceLocale = configuration.getSourceLocale();
			// With no configured target, it defaults to German, or to France when the source is
			// German, so source and default target differ. A null source with no target throws
			// here and surfaces as InitializeException.
			targetLocale = configuration.getTargetLocale() != null ? configuration.getTargetLocale()
					: (sourceLocale.equals(Locale.GERMAN) ? Locale.FRANCE : Locale.GERMAN);

			final org.apache.commons.configuration.Configuration config = configuration.getConfiguration();

			// An empty list, the default, leaves tm null, and leverageSegment then returns null
			// for every segment.
			tmLogin = ConfigurationHelper.getStringList(config, "tm.loginurl", new ArrayList<String>());
			fuzzyThreshold = ConfigurationHelper.getIntValue(config, "tm.fuzzythreshold", fuzzyThreshold);
			leverageSupport = new LeverageSupportFactory().getLeverageSupport(sourceLocale, targetLocale, config);
			penalizerConfiguration = PenalizerConfigurationHelper.createPenalizerConfiguration(config);

			ignoreWhitespace = ConfigurationHelper.getBooleanValue(config, "frequents.extractor.ignorewhitespace",
					ignoreWhitespace);
			ignoreExacts = ConfigurationHelper.getBooleanValue(config, "frequents.extractor.ignoreexactmatch",
					ignoreExacts);
			repetitionsThreshold = ConfigurationHelper.getIntValue(config, "frequents.extractor.threshold",
					repetitionsThreshold);
			ignoreContextMatches = ConfigurationHelper.getBooleanValue(config, "frequents.extractor.ignorecontextmatch",
					ignoreContextMatches);
			ignoreLockedMatches = ConfigurationHelper.getBooleanValue(config, "frequents.extractor.ignorelockedsegment",
					ignoreLockedMatches);

			if (repetitionsThreshold <= 0) {
				throw new InitializeException("repetitions threshold <= 0");
			}

			// Zero is kept as a valid score; only negative values are reset to 100, e.g. -5
			// becomes 100.
			fuzzyRepetitionMinScore = config.getInt("frequents.extractor.fuzzyrepminscore", fuzzyRepetitionMinScore);

			if (fuzzyRepetitionMinScore < 0) {
				fuzzyRepetitionMinScore = 100;
			}

			wordcounter = new WordCounterFactory().getWordCounter(null, sourceLocale, config);
			// Must run after setupHelper and penalizerConfiguration are set, because connectToTms
			// uses both. It also needs the listener for its progress messages.
			this.initializeTm(tmLogin, sourceLocale, targetLocale);
			this.initializeTempTm(sourceLocale, targetLocale, config, fuzzyRepetitionMinScore);

			_hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();

		} catch (UserAbortException ex) {
			// UserAbortException and InitializeException pass through unchanged. Any other
			// failure, including a TM connection error or the RuntimeException from
			// initializeTempTm, is wrapped as InitializeException.
			throw ex;
		} catch (InitializeException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new InitializeException("Cannot initialize frequents extractor.", ex);
		}
	}

	@Override
	public AnalyzerComponentInfo process(XliffParagraphHolder paragraphHolder) throws TmException {
		// Incremented before speak, so the reported percentage includes this paragraph: the 3rd of
		// 12 gives 25%.
		currentParagraphCount++;
		speak("");

		XliffParagraph paragraph = paragraphHolder.getParagraph();
		FrequentsInfoBean result = new FrequentsInfoBean();
		LinkedHashSet<XliffSegment> repetitions = new LinkedHashSet<XliffSegment>();
		List<XliffSegment> segments = XliffHelper.getSegmentsAsList(paragraph);

		// Hidden segments are dropped before the loop, so they add to no count at all.
		segments = getHiddenSegmentsFilter().filterHiddenSegments(segments);

		for (XliffSegment segment : segments) {
			// Segment and word counts are taken before the processable check, so ignored segments
			// still add to both.
			result.addSegmentCount();

			// CALCULATE WORD COUNT
			result.addWordCount(this.getWordcount(segment));

			if (!isProcessableSegment(segment)) {
				result.addIgnored();
				continue;
			}
			// First lookup at TempTm, if not present at leverage TM. In both
			// case add to temp TM to prevent further leverage
			TempTm.RepetitionInfo info = this.tempTm.getRepetitionInfo(segment, null);
			// A non-null result means an earlier copy of this segment is already in the temporary
			// TM.
			if (info != null) {
				// Repetition found in temp TM. ie. Duplicate. => Not Unique
				// Check if max count for repetition reached
				info.increaseRepetitionCount();
				tempTm.update(info);
				// Equality rather than >= collects a segment only once, when its count reaches the
				// threshold; later copies only raise the count.
				if (info.getCount() == repetitionsThreshold) {
					// max count rep. reached, now should add this segment
					// into result
					segment.clearTarget();
					repetitions.add(segment);
					result.addRepeatedCount();
				}
			} else {
				// repetition not found in temp TM. Let's look into
				// leverageTm => Either Unique or Ignored
				TempTm.RepetitionInfo repsInfo = this.tempTm.getBestFuzzyRepetitionInfo(segment);
				// A 100-score fuzzy hit in the temporary TM is counted as ignored. It is still
				// added so that later identical copies take the repetition branch above.
				if (repsInfo != null && repsInfo.getTu().getTarget().getScore().getValue() == 100) {
					// 100 Fuzzy match found in temp TM, add to temp TM as
					// there's a leverage possible. and ignore it.
					this.tempTm.add(segment, null, "", "");
					result.addIgnored();
				} else {
					// The leverage TM is consulted only when the temporary TM has neither an exact
					// nor a 100% hit.
					XliffTmSegment match = this.leverageSegment(segment);
					if (match != null) {
						int score = match.getTarget().getScore().getValue();
						// A score below 100 stores the segment in the temp TM but touches neither
						// the repeated nor the ignored count, so its repeats are counted there.
						if (score == 100) {
							// 100% match found in leverage TM => Not Unique
							// => Ignored
							this.tempTm.add(segment, match, "", "");
							result.addIgnored();
						} else {
							this.tempTm.add(segment, null, "", "");
						}
						// Either Fuzzy or Context or Golden match. What we
						// care is, it can be leveraged -> Unique
					} else {
						// No match found in leverage TM. => Unique
						this.tempTm.add(segment, null, "", "");
						// If threshold is 1 then we should add it to results
						// sincer there's no repetition
						if (repetitionsThreshold == 1) {
							// With threshold 1, an unmatched segment is collected the first time
							// it is seen, because the repetition branch only runs for later
							// copies.
							segment.clearTarget();
							repetitions.add(segment);
							result.addRepeatedCount();
						}
					}
				}
			}
		}
		// The LinkedHashSet keeps segments in the order they were first collected for the writer.
		paragraphHolder.setRepetitions(repetitions);
		return result;
	}

	@Override
	public void setTotalParagraphCount(int count) {
		totalParagraphCount = count;
	}

	/**
	 * Logs and reports the URLs, builds the provider with the penalizer configuration, and
	 * connects. A TmException is logged, reported and rethrown with a message naming the URLs.
	 */
	private TmRepositoriesProvider connectToTms(List<String> urls, Locale srcLoc, Locale trgLoc) throws TmException {
		try {
			String message = "Connecting to TM " + ArrayUtils.toString(urls, "(none)");

			logger.debug(message);
			speak(message);

			TmRepositoriesProvider tmrp = setupHelper.setupTmRepositoriesProvider(urls, srcLoc, trgLoc,
					getPenalizerConfiguration());
			tmrp.connect();

			return tmrp;
		} catch (TmException ex) {
			String message = "TM " + ArrayUtils.toString(urls) + " is unavailable.";
			logger.error(message, ex);
			speak(message);

			throw new TmException(message, ex);
		}
	}

	private void disconnectTempTm() {
		if (tempTm != null) {
			tempTm.disconnect();
			tempTm = null;
		}
	}

	private void disconnectTm() {
		if (tm != null) {
			tm.disconnect();
			tm = null;
		}
	}

	private Map<String, String> getAttributeMap() {
		return DUMMY_ATTRIBUTES;
	}

	private int getFuzzyThreshold() {
		return fuzzyThreshold;
	}

	private HiddenSegmentsFilter getHiddenSegmentsFilter() {
		return _hiddenSegmentsFilter;
	}

	private int getWordcount(XliffSegment segment) {
		WordCountInfoBean info = wordcounter.count(segment);
		return info.getWordCount();
	}

	private void initializeTempTm(Locale sourceLocale, Locale targetLocale, Configuration config,
			int fuzzyRepThreshold) {
		try {
			// Reads ignoreWhitespace, so it must run after the settings are loaded. A TmException
			// becomes a RuntimeException, which initialize wraps as InitializeException.
			tempTm = new TempTm(sourceLocale, targetLocale, config, ignoreWhitespace, true);
			tempTm.setFuzzyRepetitionThreshold(fuzzyRepThreshold);
		} catch (TmException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void initializeTm(List<String> tmLogin, Locale sourceLocale, Locale targetLocale) throws TmException {
		// CollectionUtils.isEmpty is also true for null, so a missing list also skips the
		// connection.
		if (CollectionUtils.isEmpty(tmLogin)) {
			return;
		}
		tm = connectToTms(tmLogin, sourceLocale, targetLocale);
	}

	/**
	 * Checks run in this order: locked segments when ignoreLockedMatches is set, then the EXCLUDED
	 * state, then in-context or golden qualifiers (both controlled by ignoreContextMatches), then
	 * AnalysisHelper's leveragability test, and finally exact matches when ignoreExacts is set.
	 */
	private boolean isProcessableSegment(XliffSegment segment) {
		if (ignoreLockedMatches && segment.isLocked()) {
			return false;
		}
		final XliffTarget target = segment.getTarget();
		if (target != null) {
			final XliffTargetStateEnum state = target.getState();
			if (XliffTargetStateEnum.EXCLUDED.equals(state)) {
				return false;
			}
			if ((ignoreContextMatches
					&& XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(target.getStateQualifier()))
					|| (ignoreContextMatches
							&& XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(target.getStateQualifier()))) {
				return false;
			}
		}
		if (!AnalysisHelper.isLeveragableSegment(leverageSupport, segment)) {
			return false;
		}
		if (!ignoreExacts) {
			return true;
		}
		// Both a score of 100 and the EXACT_MATCH qualifier are required; a 100 score with another
		// qualifier stays processable.
		final boolean exactMatch = target != null && target.getScore() != null && target.getScore().getValue() == 100
				&& target.getStateQualifier() == XliffTargetStateQualifierEnum.EXACT_MATCH;
		return !exactMatch;
	}

	/**
	 * Search a given Segment using TmService. NOTE: This doesn't provide
	 * context.
	 * 
	 * @param segment
	 * @return leveraged TMUnit
	 */
	private XliffTmSegment leverageSegment(XliffSegment segment) {
		if (tm == null) {
			return null;
		}
		try {
			// Can return null too!
			return leverageSegmentInternal(segment);
		} catch (TmIoException ex) {
			// The TM connection may have been lost - try to reconnect.
			try {
				// One reconnect and one retry. If either fails, tm is nulled, so later calls
				// return null without querying, and the RuntimeException propagates out of
				// process.
				tm.reconnect();
				// Can return null too!
				return leverageSegmentInternal(segment);
			} catch (Throwable ex2) {
				// Throw away client to prevent further attempts to connect
				tm = null;
				String message = "TM connection lost and reconnection failed.";
				throw new RuntimeException(message, ex2);
			}
		}
	}

	/**
	 * Search a given Segment using TmService method.
	 * 
	 * @param segment
	 * @return best match for given segment, or null if there is none
	 * @throws TmIoException
	 *             on any connection problems
	 */
	private XliffTmSegment leverageSegmentInternal(XliffSegment segment) throws TmIoException {
		try {
			TmQuery query;
			try {
				query = new TmQuery(segment);
				query.setFuzzyThreshold(getFuzzyThreshold());
				query.setAttributeMap(getAttributeMap());
				query.setSourceAcceptLocale(sourceLocale);
				query.setTargetAcceptLocale(targetLocale);
				// The first element of the result list is taken as the best match; an empty list
				// gives null.
				List<XliffTmSegment> matches = tm.search(query);
				if (matches.size() <= 0) {
					return null;
				}
				return matches.get(0);
			} catch (TmMultiException ex) {
				// Rethrow the underlying exception
				ex.throwRealException();
				// Reached only if throwRealException returns without throwing.
				return null;
			}
		} catch (TmIoException ex) {
			// TmIoException is passed through unwrapped so leverageSegment can try to reconnect.
			// Every other failure becomes a RuntimeException that names the segment.
			throw ex;
		} catch (Throwable ex) {
			throw new RuntimeException("leverageSegment: " + ex.getMessage() + "\nSegment=" + segment, ex);
		}
	}

	private void speak(String message) {
		if (listener == null) {
			return;
		}
		int percentage = 0;
		if (totalParagraphCount > 0) {
			// Integer division truncates: 5 of 20 paragraphs gives 25, and 7 of 20 gives 35. It
			// stays 0 while the total is unknown.
			percentage = (currentParagraphCount * 100) / totalParagraphCount;
		}
		listener.handleProgress(currentDocument, -1, -1, percentage, message);
	}
}
