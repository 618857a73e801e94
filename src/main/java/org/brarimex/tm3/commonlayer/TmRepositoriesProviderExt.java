/*
 * Puts several tiers of translation memory repositories (tagline, baseline, primary and a list of
 * secondary ones) behind single searcher and updater interfaces. Searches walk the tiers in that
 * fixed order. A per-query lock, set when a tier returns a strong enough top match, keeps later
 * tiers from being asked about that query. The merged matches are then sorted with one shared
 * comparator and cut to each query's maximum result count. Concordance, MT, sub-segment, remove
 * and update calls go only to the primary tier and yield null or false when it is absent, while
 * connect, disconnect and reconnect fan out to every configured tier in the same order.
 */
package org.brarimex.tm3.commonlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.FuzzyBandsDescriptorFactory;
import org.brarimex.tm3.api.FuzzyBandsDescriptorImpl;
import org.brarimex.foundation3.core.utils.ObjectPair;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmSearcherProvider;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.ITmUpdaterProvider;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.util.XliffTmSegmentComparator;

/**
 * This is a specialized version of TmRepositoriesProvider that supports
 * extended functionality like elimination of overlapping matches across TM
 * hierarchy and application of company configuration.
 */
public class TmRepositoriesProviderExt implements ITmSearcher, ITmUpdater, ITmSearcherProvider, ITmUpdaterProvider {
	/**
	 * Configuration keys read once in the constructor; a missing key keeps the field's initial
	 * value, so newer matches sort first by default and the other three flags default to false.
	 */
	public static final String CONFIG_SORTING_PREFER_NEWER = "tmext.sorting.prefernewer"; //$NON-NLS-1$
	public static final String CONFIG_SORTING_PREFER_PRIVATE = "tmext.sorting.preferprivate"; //$NON-NLS-1$
	public static final String CONFIG_LOCKING_LOCKTAGLINEEXACTS = "tmext.locking.lockTaglineTMExacts"; //$NON-NLS-1$
	public static final String CONFIG_LOCKING_LOCKBASELINEEXACTS = "tmext.locking.lockBaselineTMExacts"; //$NON-NLS-1$

	private static final Log logger = LogFactory.getLog(TmRepositoriesProviderExt.class);

	/**
	 * Read once when the class loads; only the exact string "true" turns it on, and
	 * setupTmRepositoriesProvider then relaxes write locale acceptance from COUNTRY to LANGUAGE
	 * for every tier.
	 */
	private static boolean s_ALLOW_SOFT_LL_CLEANUP = "true".equals(System.getProperty("pd.soft.locale.check")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Each tier stays null when its connection list was null or empty, which is why every method
	 * null-checks it before use.
	 */
	private TmRepositoriesProvider taglineTMs;
	private TmRepositoriesProvider baselineTMs;
	private TmRepositoriesProvider primaryTMs;
	/**
	 * Holds one provider per secondary connection, in list order, so each secondary TM can be
	 * searched and skipped on its own.
	 */
	private ArrayList<TmRepositoriesProvider> secondaryTMs;

	/**
	 * Collects the connection infos of all tiers in tagline, baseline, primary, secondary order;
	 * the getter hands out this same mutable list.
	 */
	private ArrayList<ConnectionInfo> connectionInfos = new ArrayList<>();

	/**
	 * Replaced in the constructor by the descriptor built from configuration; isLockableMatch
	 * reads its bands to decide fuzzy-match locking.
	 */
	private FuzzyBandsDescriptor fuzzyBandsDescriptor = FuzzyBandsDescriptorImpl.FUZZYBANDS_TRADOS;

	/**
	 * Decide whether a 100-score match from the tagline or baseline tier locks its query even when
	 * it is not a context match.
	 */
	private boolean _lockTaglineTmExactMatches;
	private boolean _lockBaselineTmExactMatches;
	private boolean _newerMatchesFirst = true;
	private boolean _privateMatchesFirst;
	/**
	 * Only stored and exposed here; the comparator is always built with compare-by-priority set to
	 * false.
	 */
	private boolean _compareByPriorityFirst;

	/**
	 * Built once from the sorting flags and used to order every merged result list before
	 * truncation.
	 */
	private XliffTmSegmentComparator comparator;

	public TmRepositoriesProviderExt(Configuration config, ConnectorProvider provider,
			List<ConnectionInfo> taglineConnectionInfos, List<ConnectionInfo> baselineConnectionInfos,
			List<ConnectionInfo> primaryConnectionInfos, List<ConnectionInfo> secondaryConnectionInfos)
			throws TmException {

		// The flags are read before the comparator is built because the comparator takes their
		// values at this point; later calls to the setters do not reach it.
		_lockTaglineTmExactMatches = config.getBoolean(CONFIG_LOCKING_LOCKTAGLINEEXACTS, _lockTaglineTmExactMatches);
		_lockBaselineTmExactMatches = config.getBoolean(CONFIG_LOCKING_LOCKBASELINEEXACTS, _lockBaselineTmExactMatches);

		_newerMatchesFirst = config.getBoolean(CONFIG_SORTING_PREFER_NEWER, _newerMatchesFirst);
		_privateMatchesFirst = config.getBoolean(CONFIG_SORTING_PREFER_PRIVATE, _privateMatchesFirst);

		TuCompareConfiguration compareConfiguration = new TuCompareConfiguration();
		compareConfiguration.setNewerMatchesFirst(isNewerMatchesFirst());
		compareConfiguration.setPrivateMatchesFirst(isPrivateMatchesFirst());
		compareConfiguration.setCompareByPriorityFirst(false);
		compareConfiguration.setPreferCrc(false);
		comparator = new XliffTmSegmentComparator(compareConfiguration);

		// get fuzzyBands definition from company configuration
		fuzzyBandsDescriptor = new FuzzyBandsDescriptorFactory().getFuzzyBandsDescriptor(config);

		// Tiers are built in the same order as the searches walk them, and each provider receives
		// the sorting flags read above.
		if (CollectionUtils.isNotEmpty(taglineConnectionInfos)) {
			this.connectionInfos.addAll(taglineConnectionInfos);
			taglineTMs = setupTmRepositoriesProvider(config, provider, taglineConnectionInfos);
		}

		if (CollectionUtils.isNotEmpty(baselineConnectionInfos)) {
			this.connectionInfos.addAll(baselineConnectionInfos);
			baselineTMs = setupTmRepositoriesProvider(config, provider, baselineConnectionInfos);
		}

		if (CollectionUtils.isNotEmpty(primaryConnectionInfos)) {
			this.connectionInfos.addAll(primaryConnectionInfos);
			primaryTMs = setupTmRepositoriesProvider(config, provider, primaryConnectionInfos);
		}

		if (CollectionUtils.isNotEmpty(secondaryConnectionInfos)) {
			this.connectionInfos.addAll(secondaryConnectionInfos);
			secondaryTMs = new ArrayList<>();

			// Every secondary connection gets its own provider so a lockable match in one can stop
			// the loop before the next is asked.
			for (ConnectionInfo info : secondaryConnectionInfos) {
				List<ConnectionInfo> temp = Collections.singletonList(info);
				secondaryTMs.add(setupTmRepositoriesProvider(config, provider, temp));
			}
		}
	}

	@Override
	public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {
		// Stays null when no primary tier is configured.
		Page<XliffTmSegment> result = null;

		if (primaryTMs != null) {
			result = primaryTMs.concordanceSearch(query);
		}

		return result;
	}

	/**
	 * Connects tiers in search order; if one throws, the tiers after it are not connected.
	 */
	public void connect() throws TmException {
		if (taglineTMs != null) {
			taglineTMs.connect();
		}

		if (baselineTMs != null) {
			baselineTMs.connect();
		}

		if (primaryTMs != null) {
			primaryTMs.connect();
		}

		if (secondaryTMs != null) {
			for (TmRepositoriesProvider provider : secondaryTMs) {
				provider.connect();
			}
		}
	}

	/**
	 * Disconnects every configured tier in the same order as connect.
	 */
	public void disconnect() {
		if (taglineTMs != null) {
			taglineTMs.disconnect();
		}

		if (baselineTMs != null) {
			baselineTMs.disconnect();
		}

		if (primaryTMs != null) {
			primaryTMs.disconnect();
		}

		if (secondaryTMs != null) {
			for (TmRepositoriesProvider provider : secondaryTMs) {
				provider.disconnect();
			}
		}
	}

	public List<ConnectionInfo> getConnectionInfos() {
		return connectionInfos;
	}

	public FuzzyBandsDescriptor getFuzzyBandsDescriptor() {
		return fuzzyBandsDescriptor;
	}

	/**
	 * Batch MT lookup is answered by the primary tier alone; null when there is none.
	 */
	public List<List<XliffTmSegment>> getMt(List<TmQuery> tmQueries) throws TmException {
		List<List<XliffTmSegment>> result = null;

		if (primaryTMs != null) {
			result = primaryTMs.getMt(tmQueries);
		}

		return result;
	}

	public List<XliffTmSegment> getMt(TmQuery tmQuery) throws TmException {
		List<XliffTmSegment> result = null;

		if (primaryTMs != null) {
			result = primaryTMs.getMt(tmQuery);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public ITmSearcher getSearcher() {
		// This object serves as both its own searcher and its own updater.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public ITmUpdater getUpdater() {
		return this;
	}

	public boolean isCompareByPriorityFirst() {
		return _compareByPriorityFirst;
	}

	public boolean isNewerMatchesFirst() {
		return _newerMatchesFirst;
	}

	public boolean isPrivateMatchesFirst() {
		return _privateMatchesFirst;
	}

	/**
	 * This method is not implemented.
	 */

	@Override
	public LeverageSearchResult<XliffTmSegment> leverage(LeverageBatchQuery<TmQuery> query) throws TmException {
		// Always throws; callers use search or leverageSegments instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * This method is not implemented.
	 */

	@Override
	public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query)
			throws TmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Searches the TM hierarchy and returns, per query, the pair of primary and
	 * secondary matches.
	 */
	public List<ObjectPair<List<XliffTmSegment>, List<XliffTmSegment>>> leverageSegments(List<TmQuery> tmQueries)
			throws TmException {
		List<ObjectPair<List<XliffTmSegment>, List<XliffTmSegment>>> results = new ArrayList<>();
		// The code below addresses these by query position, so each must hold one mutable list per
		// query.
		List<List<XliffTmSegment>> primaryResults = RepositoriesProviderHelper.initBatchResult(tmQueries);
		List<List<XliffTmSegment>> secondaryResults = RepositoriesProviderHelper.initBatchResult(tmQueries);

		// Lock flags run parallel to tmQueries and start all false; with an empty query list
		// isFullyLocked is true at once, so no tier is asked and an empty list comes back.
		boolean[] locks = new boolean[tmQueries.size()];

		if (logger.isDebugEnabled()) {
			logger.debug("New batch query for " + tmQueries.size() + " segments.");
		}

		// TagLineTM
		if (!isFullyLocked(locks) && (taglineTMs != null)) {
			// The batch holds only unlocked queries, in their original order, and the tier's
			// result lists are parallel to it; indexOf maps each back to its slot, and for two
			// equal queries it always yields the first one's position.
			List<TmQuery> batch = createBatch(tmQueries, locks);

			if (logger.isDebugEnabled()) {
				logger.debug("Tagline TM: querying " + batch.size() + " segments.");
			}

			List<List<XliffTmSegment>> temp = taglineTMs.search(batch);

			int max = temp.size();

			for (int i = 0; i < max; i++) {
				List<XliffTmSegment> matches = temp.get(i);
				int offset = tmQueries.indexOf(batch.get(i));

				if (CollectionUtils.isNotEmpty(matches)) {
					primaryResults.get(offset).addAll(matches);

					XliffTmSegment bestMatch = matches.get(0);

					// The first element is taken as the tier's best match. Example: a score of 100
					// that is not a context match locks only if the tagline flag is set; otherwise
					// the baseline and later tiers are still asked.
					if ((bestMatch.getTarget().getScore().getValue() >= 100)
							&& (_lockTaglineTmExactMatches || bestMatch.isContextMatch())) {
						locks[offset] = true;
					}
				}
			}
		}

		// BaseLineTM, only for segments not locked yet
		if (!isFullyLocked(locks) && (baselineTMs != null)) {
			List<TmQuery> batch = createBatch(tmQueries, locks);

			if (logger.isDebugEnabled()) {
				logger.debug("Baseline TM: querying " + batch.size() + " segments.");
			}

			List<List<XliffTmSegment>> temp = baselineTMs.search(batch);

			int max = temp.size();

			for (int i = 0; i < max; i++) {
				List<XliffTmSegment> matches = temp.get(i);
				int offset = tmQueries.indexOf(batch.get(i));

				// Baseline matches join the same primary list as the tagline ones, so both are
				// sorted together at the end.
				if (CollectionUtils.isNotEmpty(matches)) {
					primaryResults.get(offset).addAll(matches);

					XliffTmSegment bestMatch = matches.get(0);

					if ((bestMatch.getTarget().getScore().getValue() >= 100)
							&& (_lockBaselineTmExactMatches || bestMatch.isContextMatch())) {
						locks[offset] = true;
					}
				}
			}
		}

		// Primary TM
		if (!isFullyLocked(locks) && (primaryTMs != null)) {
			List<TmQuery> batch = createBatch(tmQueries, locks);

			if (logger.isDebugEnabled()) {
				logger.debug("Primary TM: querying " + batch.size() + " segments.");
			}

			List<List<XliffTmSegment>> temp = primaryTMs.search(batch);

			int max = temp.size();

			for (int i = 0; i < max; i++) {
				List<XliffTmSegment> matches = temp.get(i);
				int offset = tmQueries.indexOf(batch.get(i));

				if (CollectionUtils.isNotEmpty(matches)) {
					// Unlike the first two tiers, the primary tier locks through isLockableMatch,
					// so a fuzzy score in a locked band also stops the secondary TMs.
					primaryResults.get(offset).addAll(matches);

					// handle locking status
					locks[offset] = isLockableMatch(matches.get(0));
				}
			}
		}

		// Secondary Reference TMs
		if (!isFullyLocked(locks) && (secondaryTMs != null)) {
			// A fresh batch per secondary TM drops queries locked by an earlier secondary TM in
			// this loop.
			for (TmRepositoriesProvider provider : secondaryTMs) {
				List<TmQuery> batch = createBatch(tmQueries, locks);

				if (logger.isDebugEnabled()) {
					logger.debug("Secondary TM " + provider.getConnectionInfos().get(0).getName() + ": querying "
							+ batch.size() + " segments.");
				}

				List<List<XliffTmSegment>> temp = provider.search(batch);

				int max = temp.size();

				for (int i = 0; i < max; i++) {
					List<XliffTmSegment> matches = temp.get(i);
					int offset = tmQueries.indexOf(batch.get(i));

					if (CollectionUtils.isNotEmpty(matches)) {
						XliffTmSegment curSecMatch = matches.get(0);

						// Because sorting happens only after the loop, bestSecMatch is the first
						// element stored, which is the top match of the earliest secondary TM
						// accepted for this query.
						XliffTmSegment bestPriMatch = (!primaryResults.get(offset).isEmpty())
								? primaryResults.get(offset).get(0) : null;
						XliffTmSegment bestSecMatch = (!secondaryResults.get(offset).isEmpty())
								? secondaryResults.get(offset).get(0) : null;

						int curSecScore = curSecMatch.getTarget().getScore().getValue();
						int bestPriScore = (bestPriMatch != null) ? bestPriMatch.getTarget().getScore().getValue() : 0;
						int bestSecScore = (bestSecMatch != null) ? bestSecMatch.getTarget().getScore().getValue() : 0;

						// Eval score: bestPriScore === 100 AND secScore <= bestPriScore
						// => no this result, go to next secondary TM
						// include only if secScore > bestPriScore, bestSecScore
						// note: there is no case of secScore === 100 AND secScore <= bestSecScore,
						// as it would have already terminated processing of other secondary TMs
						if ((bestPriMatch == null) || ((curSecScore > bestPriScore) && (curSecScore > bestSecScore))) {
							secondaryResults.get(offset).addAll(matches);
							locks[offset] = isLockableMatch(curSecMatch);
						}
					}
				}

				// out of for loop if all blocks are locked
				if (isFullyLocked(locks)) {
					break;
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Secondary TMs exhausted.");
			}
		}

		// sort inner lists before returning
		int max = primaryResults.size();

		for (int i = 0; i < max; i++) {
			if (primaryResults.get(i).size() > 1) {
				Collections.sort(primaryResults.get(i), comparator);

				if (primaryResults.get(i).size() > tmQueries.get(i).getMaxResults()) {
					primaryResults.set(i, primaryResults.get(i).subList(0, tmQueries.get(i).getMaxResults()));
				}
			}
		}

		max = secondaryResults.size();

		for (int i = 0; i < max; i++) {
			if (secondaryResults.get(i).size() > 1) {
				Collections.sort(secondaryResults.get(i), comparator);

				if (secondaryResults.get(i).size() > tmQueries.get(i).getMaxResults()) {
					secondaryResults.set(i, secondaryResults.get(i).subList(0, tmQueries.get(i).getMaxResults()));
				}
			}
		}

		// compose the final output
		max = primaryResults.size();

		// The pair at index i always belongs to tmQueries.get(i): primary-side matches first,
		// secondary matches second.
		for (int i = 0; i < max; i++) {
			results.add(new ObjectPair<>(primaryResults.get(i), secondaryResults.get(i)));
		}

		return results;
	}

	/**
	 * Reconnects tiers in the same order as connect; an exception stops the tiers after it.
	 */
	public void reconnect() throws TmException {
		if (taglineTMs != null) {
			taglineTMs.reconnect();
		}

		if (baselineTMs != null) {
			baselineTMs.reconnect();
		}

		if (primaryTMs != null) {
			primaryTMs.reconnect();
		}

		if (secondaryTMs != null) {
			for (TmRepositoriesProvider provider : secondaryTMs) {
				provider.reconnect();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public boolean removeSegment(XliffSegment segment) throws TmException {
		// Removal only touches the primary tier; false when there is none.
		if (primaryTMs != null) {
			return primaryTMs.removeSegment(segment);
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public boolean removeSegments(TmConcordanceQuery query) throws TmException {
		if (primaryTMs != null) {
			return primaryTMs.removeSegments(query);
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public List<List<XliffTmSegment>> search(List<TmQuery> tmQueries) throws TmException {
		// Walks the same tiers and locks as leverageSegments, but every match, secondary ones
		// included, goes into one list per query, with no score comparison and no secondary
		// marking.
		List<List<XliffTmSegment>> results = RepositoriesProviderHelper.initBatchResult(tmQueries);
		boolean[] locks = new boolean[tmQueries.size()];

		// Checked only when assertions are enabled.
		assert tmQueries.size() == results.size();

		// TagLineTM
		if (!isFullyLocked(locks) && (taglineTMs != null)) {
			List<TmQuery> batch = createBatch(tmQueries, locks);
			List<List<XliffTmSegment>> temp = taglineTMs.search(batch);

			int max = temp.size();
			for (int i = 0; i < max; i++) {
				List<XliffTmSegment> matches = temp.get(i);
				int offset = tmQueries.indexOf(batch.get(i));

				if (CollectionUtils.isNotEmpty(matches)) {
					results.get(offset).addAll(matches);

					XliffTmSegment bestMatch = matches.get(0);
					if ((bestMatch.getTarget().getScore().getValue() >= 100)
							&& (_lockTaglineTmExactMatches || bestMatch.isContextMatch())) {
						locks[offset] = true;
					}
				}
			}
		}

		// BaseLineTM, only for segments not locked yet
		if (!isFullyLocked(locks) && (baselineTMs != null)) {

			List<TmQuery> batch = createBatch(tmQueries, locks);
			List<List<XliffTmSegment>> temp = baselineTMs.search(batch);

			int max = temp.size();
			for (int i = 0; i < max; i++) {
				List<XliffTmSegment> matches = temp.get(i);
				int offset = tmQueries.indexOf(batch.get(i));

				if (CollectionUtils.isNotEmpty(matches)) {
					results.get(offset).addAll(matches);

					XliffTmSegment bestMatch = matches.get(0);
					if ((bestMatch.getTarget().getScore().getValue() >= 100)
							&& (_lockBaselineTmExactMatches || bestMatch.isContextMatch())) {
						locks[offset] = true;
					}
				}
			}
		}

		// Primary TM
		if (!isFullyLocked(locks) && (primaryTMs != null)) {
			List<TmQuery> batch = createBatch(tmQueries, locks);
			List<List<XliffTmSegment>> temp = primaryTMs.search(batch);

			int max = temp.size();
			for (int i = 0; i < max; i++) {
				List<XliffTmSegment> matches = temp.get(i);
				int offset = tmQueries.indexOf(batch.get(i));

				if (CollectionUtils.isNotEmpty(matches)) {
					results.get(offset).addAll(matches);

					// handle locking status
					locks[offset] = isLockableMatch(matches.get(0));
				}
			}
		}

		// Secondary Reference TMs
		if (!isFullyLocked(locks) && (secondaryTMs != null)) {
			for (TmRepositoriesProvider provider : secondaryTMs) {
				List<TmQuery> batch = createBatch(tmQueries, locks);
				List<List<XliffTmSegment>> temp = provider.search(batch);

				int max = temp.size();
				for (int i = 0; i < max; i++) {
					List<XliffTmSegment> matches = temp.get(i);
					int offset = tmQueries.indexOf(batch.get(i));

					if (CollectionUtils.isNotEmpty(matches)) {
						results.get(offset).addAll(matches);
						locks[offset] = isLockableMatch(matches.get(0));
					}

					// out of for loop if all blocks are locked
					if (isFullyLocked(locks)) {
						// This break leaves only the loop over the current TM's results; the
						// remaining secondary TMs are still visited, but createBatch then hands
						// each of them an empty batch.
						break;
					}
				}
			}
		}

		// Sorting and truncating
		int max = results.size();
		for (int i = 0; i < max; i++) {
			if (results.get(i).size() > 1) {
				Collections.sort(results.get(i), comparator);

				if (results.get(i).size() > tmQueries.get(i).getMaxResults()) {
					results.set(i, results.get(i).subList(0, tmQueries.get(i).getMaxResults()));
				}
			}
		}

		return results;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public List<XliffTmSegment> search(TmQuery tmQuery) throws TmException {
		// Single-query variant of the batch search: one lock flag replaces the array, so no
		// position mapping is needed.
		List<XliffTmSegment> results = new ArrayList<>();
		boolean locked = false;

		// TagLineTM
		if (!locked && (taglineTMs != null)) {
			List<XliffTmSegment> temp = taglineTMs.search(tmQuery);

			if (CollectionUtils.isNotEmpty(temp)) {
				results.addAll(temp);

				XliffTmSegment bestMatch = temp.get(0);
				if ((bestMatch.getTarget().getScore().getValue() >= 100)
						&& (_lockTaglineTmExactMatches || bestMatch.isContextMatch())) {
					locked = true;
				}
			}
		}

		// BaseLineTM, only if not locked yet
		if (!locked && (baselineTMs != null)) {
			List<XliffTmSegment> temp = baselineTMs.search(tmQuery);

			if (CollectionUtils.isNotEmpty(temp)) {
				results.addAll(temp);

				XliffTmSegment bestMatch = temp.get(0);
				if ((bestMatch.getTarget().getScore().getValue() >= 100)
						&& (_lockBaselineTmExactMatches || bestMatch.isContextMatch())) {
					locked = true;
				}
			}
		}

		// Primary TM
		if (!locked && (primaryTMs != null)) {
			List<XliffTmSegment> temp = primaryTMs.search(tmQuery);

			if (CollectionUtils.isNotEmpty(temp)) {
				results.addAll(temp);
				if (isLockableMatch(temp.get(0))) {
					locked = true;
				}
			}
		}

		// Secondary Reference TMs
		if (!locked && (secondaryTMs != null)) {
			for (TmRepositoriesProvider provider : secondaryTMs) {

				// Each secondary TM is asked in turn until one returns a lockable top match.
				List<XliffTmSegment> temp = provider.search(tmQuery);
				if (CollectionUtils.isNotEmpty(temp)) {
					int max = temp.size();
					for (int i = 0; i < max; i++) {
						// Secondary matches are flagged before merging because they share one
						// result list with the primary-side matches.
						temp.get(i).setSecondary(true);
					}
					results.addAll(temp);
					if (isLockableMatch(temp.get(0))) {
						locked = true;
						break;
					}
				}
			}
		}

		// Sorting and truncating
		if (results.size() > 1) {
			// The comparator decides the final order; with a maximum of 3 and 5 merged matches,
			// only the first 3 remain, as a subList view.
			Collections.sort(results, comparator);

			if (results.size() > tmQuery.getMaxResults()) {
				results = results.subList(0, tmQuery.getMaxResults());
			}
		}

		return results;
	}

	/**
	 * The setters change only these fields; the comparator and the already built tier providers
	 * keep the values they got in the constructor.
	 */
	public void setCompareByPriorityFirst(boolean compareByPriorityFirst) {
		_compareByPriorityFirst = compareByPriorityFirst;
	}

	public void setNewerMatchesFirst(boolean newerMatchesFirst) {
		_newerMatchesFirst = newerMatchesFirst;
	}

	public void setPrivateMatchesFirst(boolean privateMatchesFirst) {
		_privateMatchesFirst = privateMatchesFirst;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {
		// Null, not an empty list, when no primary tier is configured.
		if (primaryTMs != null) {
			return primaryTMs.subSegmentSearch(query);
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public boolean updateSegment(XliffSegment segment, UpdateOption option) throws TmException {
		// Writes go only to the primary tier; false when there is none.
		if (primaryTMs != null) {
			return primaryTMs.updateSegment(segment, option);
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BatchProcessResult updateSegments(TmUpdateRequest request) {
		// Null when no primary tier is configured.
		if (primaryTMs != null) {
			return primaryTMs.updateSegments(request);
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public BatchProcessResult updateSegments(List<XliffSegment> segments, UpdateOption option) {
		if (primaryTMs != null) {
			return primaryTMs.updateSegments(segments, option);
		}

		return null;
	}

	/**
	 * Collects the queries whose segments are not locked yet.
	 */
	private List<TmQuery> createBatch(List<TmQuery> tmQueries, boolean[] locks) {
		// Adds the very query objects from tmQueries, so indexOf in the callers finds them again;
		// the loop runs over locks, so locks must not be longer than tmQueries.
		ArrayList<TmQuery> result = new ArrayList<>();

		int max = locks.length;
		for (int i = 0; i < max; i++) {
			if (!locks[i]) {
				result.add(tmQueries.get(i));
			}
		}
		return result;
	}

	/**
	 * True for an empty array, which makes every search skip all tiers when there are no queries.
	 */
	private boolean isFullyLocked(boolean[] locks) {
		int max = locks.length;
		for (int i = 0; i < max; i++) {
			if (!locks[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A score of exactly 100 always locks. Otherwise the score locks if any locked band contains
	 * it: with a locked band from 95 to 99, a score of 97 locks and 94 does not.
	 */
	private boolean isLockableMatch(XliffTmSegment match) {
		int score = match.getTarget().getScore().getValue();

		if (score == 100) {
			return true;
		}

		List<FuzzyBandDescriptor> bands = fuzzyBandsDescriptor.getFuzzyBands();

		for (FuzzyBandDescriptor band : bands) {
			if ((band.getMin() <= score) && (score <= band.getMax())) {
				if (band.isLocked()) {
					return true;
				}
			}
		}
		return false;
	}

	private TmRepositoriesProvider setupTmRepositoriesProvider(Configuration config, ConnectorProvider provider,
			List<ConnectionInfo> connectionInfos) throws TmException {
		// Every tier reads matches at language level, so a region-specific locale still finds
		// entries of the same language.
		TmRepositoriesProvider result = new TmRepositoriesProvider(provider, connectionInfos);
		result.setSourceReadLocaleAcceptanceLevel(LocaleAcceptanceLevel.LANGUAGE);
		result.setTargetReadLocaleAcceptanceLevel(LocaleAcceptanceLevel.LANGUAGE);

		// Writes are accepted at country level unless the system property relaxed them to language
		// level.
		if (s_ALLOW_SOFT_LL_CLEANUP) {
			result.setSourceWriteLocaleAcceptanceLevel(LocaleAcceptanceLevel.LANGUAGE);
			result.setTargetWriteLocaleAcceptanceLevel(LocaleAcceptanceLevel.LANGUAGE);
		} else {
			result.setSourceWriteLocaleAcceptanceLevel(LocaleAcceptanceLevel.COUNTRY);
			result.setTargetWriteLocaleAcceptanceLevel(LocaleAcceptanceLevel.COUNTRY);
		}

		// Gives each tier the sorting flags as they stood when it was built; the setters on this
		// class do not update it later.
		result.setNewerMatchesFirst(_newerMatchesFirst);
		result.setPrivateMatchesFirst(_privateMatchesFirst);

		return result;
	}
}
