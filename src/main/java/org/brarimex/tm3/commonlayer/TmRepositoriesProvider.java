/*
 * Runs translation-memory searches, leverage, concordance and sub-segment searches, and segment
 * updates across the TM connector holders, and merges their answers. One object acts as searcher,
 * updater and both providers. Its flags steer machine translation: with MT off a single pass runs;
 * with alwaysPerformMt one pass runs with the explicit-MT flag set; otherwise a plain pass runs
 * first, and an MT pass is sent only for queries that still have no hits. Batch results stay
 * positional, one list per query. Final lists go through RepositoriesProviderHelper
 * post-processing, which receives this provider.
 */
package org.brarimex.tm3.commonlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.ITmComponentProvider;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmSearcherProvider;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.ITmUpdaterProvider;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.model.TmConnectorHolder;

public class TmRepositoriesProvider extends
		AbstractRepositoriesProvider<TmConnectorHolder, ITmComponentProvider>
		implements ITmSearcher, ITmUpdater, ITmSearcherProvider,
		ITmUpdaterProvider {
	/**
	 * When true and MT is enabled, search and leverage run a single pass with explicitMt set
	 * instead of the TM-then-MT fallback.
	 */
	private boolean _alwaysPerformMt;
	/**
	 * Within this class this flag is read only by its deprecated accessor.
	 */
	private boolean _compareByPriorityFirst = false;
	private boolean _mtEnabled;
	/**
	 * Within this class this flag is read only by its deprecated accessor.
	 */
	private boolean _newerMatchesFirst;
	/**
	 * Within this class this flag is read only by its deprecated accessor.
	 */
	private boolean _privateMatchesFirst;
	/**
	 * Passed as the sort argument of postProcessPage in concordanceSearch.
	 */
	private boolean _sortConcordanceByScore;
	/**
	 * This class only stores and returns it; the post-processing helpers receive this provider and
	 * can reach it through the getter.
	 */
	private TuCompareConfiguration _tuCompareConfiguration;

	public TmRepositoriesProvider(ConnectorProvider connectorProvider,
			List<ConnectionInfo> connectionInfos) throws TmException {
		super(connectorProvider, connectionInfos, TmConnectionInfo.class);
	}

	@Override
	public Page<XliffTmSegment> concordanceSearch(
			final TmConcordanceQuery query) {
		// Goes through doForAllQuiet, so unlike the other searches this method declares no
		// TmException; the collected page is taken from getResult.
		Page<XliffTmSegment> result = doForAllQuiet(
				new PageCollector<XliffTmSegment>() {
					@Override
					public Page<XliffTmSegment> execute(
							TmConnectorHolder holder) throws TmException {
						return RepositoriesProviderHelper.checkQuery(query, holder)
								? holder.getSearcher().concordanceSearch(query)
								: null;
					}
				}).getResult();
		// Post-processing with the query's maxResults and the sort flag happens once, on the page
		// collected from all holders.
		RepositoriesProviderHelper.postProcessPage(result, query.getMaxResults(),
				_sortConcordanceByScore);
		return result;
	}

	public List<List<XliffTmSegment>> getMt(List<TmQuery> queries)
			throws TmException {
		// Runs only the MT pass (byMt true) for every query, with no plain TM pass first.
		List<List<XliffTmSegment>> result = RepositoriesProviderHelper.initBatchResult(queries);
		searchInternal(queries, result, true, false);
		return RepositoriesProviderHelper.postProcessAllMatches(result, queries, this);
	}

	public List<XliffTmSegment> getMt(TmQuery query) throws TmException {
		List<XliffTmSegment> result = new ArrayList<XliffTmSegment>();
		searchInternal(query, result, true, false);
		return RepositoriesProviderHelper.postProcessMatches(result, query.getMaxResults(), this, query);
	}

	public ITmSearcher getSearcher() {
		return this;
	}

	public TuCompareConfiguration getTuCompareConfiguration() {
		return this._tuCompareConfiguration;
	}

	public ITmUpdater getUpdater() {
		return this;
	}

	public boolean isAlwaysPerformMt() {
		return this._alwaysPerformMt;
	}

	@Deprecated
	public boolean isCompareByPriorityFirst() {
		return this._compareByPriorityFirst;
	}

	public boolean isMtEnabled() {
		return _mtEnabled;
	}

	@Deprecated
	public boolean isNewerMatchesFirst() {
		return this._newerMatchesFirst;
	}

	@Deprecated
	public boolean isPrivateMatchesFirst() {
		return this._privateMatchesFirst;
	}

	public boolean isSortConcordanceByScore() {
		return this._sortConcordanceByScore;
	}

	@Override
	public LeverageSearchResult<XliffTmSegment> leverage(
			LeverageBatchQuery<TmQuery> query) throws TmException {
		LeverageSearchResult<XliffTmSegment> result = new LeverageSearchResult<XliffTmSegment>();
		// initialize receives the query count; leverageBatch and the loops below then index result
		// by query position.
		result.initialize(query.getQueries().size());

		if (isMtEnabled()) {
			// A single pass with explicitMt set, and no fallback step afterwards.
			if (isAlwaysPerformMt()) {
				leverageBatch(result, query, false, true);
			} else {
				// A plain TM pass runs first; MT below is requested only for the queries this pass
				// left empty.
				leverageBatch(result, query, false, false);
				// Collects the queries whose lists are still empty, paired by position with fresh
				// lists. With four queries and hits only for 0 and 2, only 1 and 3 are sent to MT.
				List<TmQuery> queries = new ArrayList<TmQuery>();
				List<List<XliffTmSegment>> results = new ArrayList<List<XliffTmSegment>>();
				int i = 0;
				for (TmQuery q : query.getQueries()) {
					List<XliffTmSegment> r = result.get(i++);
					if (r.size() == 0) {
						queries.add(q);
						results.add(new ArrayList<XliffTmSegment>());
					}
				}
				// Skips the MT round trip when every query already has hits.
				if (queries.size() > 0) {
					searchInternal(queries, results, true, false);
				}

				// The MT lists are in the same order as the empty entries they were built for, and
				// those entries are still empty here, so the n-th empty entry receives the n-th MT
				// list. The hasNext guard stops once every MT list has been used.
				Iterator<List<XliffTmSegment>> iterator = results.iterator();
				for (Iterator<? extends List<XliffTmSegment>> j = result.iterator(); j
						.hasNext();) {
					List<XliffTmSegment> r = j.next();
					if (r.size() == 0 && iterator.hasNext()) {
						r.addAll(iterator.next());
					}
				}
			}
		} else {
			leverageBatch(result, query, false, false);
		}

		// Post-processing receives the whole batch query and this provider.
		return RepositoriesProviderHelper.postProcessAllMatches(result, query, this);

	}

	public LeverageSearchResult<TmSearchResult> leverageNew(
			LeverageBatchQuery<TmSearchQuery> query) throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeSegment(final XliffSegment segment) throws TmException {
		// Each holder's answer is checkUpdate and removeSegment, short-circuited, so the updater
		// is not called for a holder that fails the check. BooleanCollector combines the answers.
		return doForAll(new BooleanCollector() {
			@Override
			public Boolean execute(TmConnectorHolder holder)
					throws TmException {
				return RepositoriesProviderHelper.checkUpdate(segment, holder)
						&& holder.getUpdater().removeSegment(segment);
			}
		});
	}

	@Override
	public boolean removeSegments(final TmConcordanceQuery query)
			throws TmException {
		return doForAll(new BooleanCollector() {
			@Override
			public Boolean execute(TmConnectorHolder holder)
					throws TmException {
				// canUpdate takes only the holder, not the query, so every holder that can be
				// updated receives the removal query.
				return RepositoriesProviderHelper.canUpdate(holder) && holder.getUpdater().removeSegments(query);
			}
		});
	}

	@Override
	public List<List<XliffTmSegment>> search(List<TmQuery> queries)
			throws TmException {
		List<List<XliffTmSegment>> result = RepositoriesProviderHelper.initBatchResult(queries);
		// Uses the same three MT modes as leverage, but each pass goes through searchInternal
		// instead of leverageBatch.
		if (isMtEnabled()) {
			if (isAlwaysPerformMt()) {
				searchInternal(queries, result, false, true);
			} else {
				searchInternal(queries, result, false, false);
				List<TmQuery> nonMatchQueries = new ArrayList<TmQuery>();
				List<List<XliffTmSegment>> nonMatchResults = new ArrayList<List<XliffTmSegment>>();
				int i = 0;
				for (TmQuery q : queries) {
					List<XliffTmSegment> r = result.get(i++);
					if (r.size() == 0) {
						nonMatchQueries.add(q);
						// nonMatchResults holds fresh lists; the MT hits are copied into the
						// empty entries of result below.
						nonMatchResults.add(new ArrayList<XliffTmSegment>());
					}
				}
				if (nonMatchQueries.size() > 0) {
					searchInternal(nonMatchQueries, nonMatchResults, true, false);
				}

				// Pairs the MT lists with the still-empty entries of result by order, as in
				// leverage.
				Iterator<List<XliffTmSegment>> iterator = nonMatchResults
						.iterator();
				for (List<XliffTmSegment> r : result) {
					if (r.size() == 0 && iterator.hasNext()) {
						r.addAll(iterator.next());
					}
				}
			}
		} else {
			searchInternal(queries, result, false, false);
		}

		return RepositoriesProviderHelper.postProcessAllMatches(result, queries, this);
	}

	@Override
	public List<XliffTmSegment> search(TmQuery query) throws TmException {
		List<XliffTmSegment> result = new ArrayList<XliffTmSegment>();
		if (isMtEnabled()) {
			if (isAlwaysPerformMt()) {
				searchInternal(query, result, false, true);
			} else {
				searchInternal(query, result, false, false);
				// MT is tried only if the TM pass found nothing, so the MT hits land in the
				// still-empty list.
				if (result.size() == 0) {
					searchInternal(query, result, true, false);
				}
			}
		} else {
			searchInternal(query, result, false, false);
		}
		return RepositoriesProviderHelper.postProcessMatches(result, query.getMaxResults(), this, query);
	}

	public void setAlwaysPerformMt(boolean alwaysPerformMt) {
		this._alwaysPerformMt = alwaysPerformMt;
	}

	@Deprecated
	public void setCompareByPriorityFirst(boolean compareByPriorityFirst) {
		this._compareByPriorityFirst = compareByPriorityFirst;
	}

	public void setMtEnabled(boolean mtEnabled) {
		_mtEnabled = mtEnabled;
	}

	@Deprecated
	public void setNewerMatchesFirst(boolean newerMatchesFirst) {
		this._newerMatchesFirst = newerMatchesFirst;
	}

	@Deprecated
	public void setPrivateMatchesFirst(boolean privateMatchesFirst) {
		this._privateMatchesFirst = privateMatchesFirst;
	}

	public void setSortConcordanceByScore(boolean sortConcordanceByScore) {
		this._sortConcordanceByScore = sortConcordanceByScore;
	}

	public void setTuCompareConfiguration(
			TuCompareConfiguration tuCompareConfiguration) {
		this._tuCompareConfiguration = tuCompareConfiguration;
	}

	@Override
	public List<SubSegmentHit> subSegmentSearch(final SegmentSearchQuery query)
			throws TmException {
		// LimitedListCollector receives the query's maxResults for the merged sub-segment hits.
		return doForAll(new LimitedListCollector<SubSegmentHit>(
				query.getMaxResults()) {
			@Override
			public List<SubSegmentHit> execute(TmConnectorHolder holder)
					throws TmException {
				return RepositoriesProviderHelper.checkQuery(query, holder)
						? holder.getSearcher().subSegmentSearch(query)
						: null;
			}
		});
	}

	@Override
	public boolean updateSegment(final XliffSegment segment,
			final UpdateOption updateOption) throws TmException {
		return doForAll(new BooleanCollector() {
			@Override
			public Boolean execute(TmConnectorHolder holder)
					throws TmException {
				return RepositoriesProviderHelper.checkUpdate(segment, holder)
						&& holder.getUpdater().updateSegment(segment,
								updateOption);
			}
		});
	}

	@Override
	public BatchProcessResult updateSegments(final List<XliffSegment> segments,
			final UpdateOption updateOption) {
		return doForAllQuiet(new BatchProcessResultCollector() {
			@Override
			public BatchProcessResult execute(TmConnectorHolder holder)
					throws TmException {
				// Each holder receives only the segments filterUpdate keeps for it. An empty
				// subset yields null, and the updater is not called.
				List<XliffSegment> r = RepositoriesProviderHelper.filterUpdate(segments, holder);
				return r.isEmpty() ? null
						: holder.getUpdater().updateSegments(r, updateOption);
			}
		}).getResult();
	}

	@Override
	public BatchProcessResult updateSegments(final TmUpdateRequest request) {
		return doForAllQuiet(new BatchProcessResultCollector() {
			@Override
			public BatchProcessResult execute(TmConnectorHolder holder)
					throws TmException {
				// The whole request goes to each holder that passes checkUpdate; the others yield
				// null.
				return RepositoriesProviderHelper.checkUpdate(request, holder)
						? holder.getUpdater().updateSegments(request)
						: null;
			}
		}).getResult();
	}

	@Override
	protected TmConnectorHolder createConnectorHolder(IConnector connector) {
		// The cast requires a TM connector; any other connector type raises ClassCastException.
		return new TmConnectorHolder((ITmConnector) connector, this);
	}

	@Override
	protected Class<ITmComponentProvider> getComponentProviderInteface() {
		return ITmComponentProvider.class;
	}

	/**
	 * Merges each holder's leverage result into result by query index. byMt and explicitMt go to
	 * checkMt along with the holder to decide whether that holder is queried.
	 */
	private void leverageBatch(
			final LeverageSearchResult<XliffTmSegment> result,
			final LeverageBatchQuery<TmQuery> queries, final boolean byMt,
			final boolean explicitMt) throws TmException {
		doForAll(new BaseCallback<Void, LeverageSearchResult<XliffTmSegment>>() {

			@Override
			public void collectValue(TmConnectorHolder holder,
					LeverageSearchResult<XliffTmSegment> value) {
				if (value != null) {
					for (int i = 0; i < queries.getQueries()
							.size(); i++) {
						// Assumes value holds at least one list per query. Entry i of each
						// holder's result is appended to entry i of the shared result, in the
						// order holders are collected.
						result.get(i).addAll(value.get(i));
					}
					if (value.getExecutionTimes() != null) {
						// Because of putAll, a later holder's timing overwrites an earlier one
						// stored under the same key.
						result.getExecutionTimes().putAll(value.getExecutionTimes());
					}
				}
			}

			@Override
			public LeverageSearchResult<XliffTmSegment> execute(
					TmConnectorHolder holder) throws TmException {
				return RepositoriesProviderHelper.checkMt(byMt, explicitMt, holder)
						&& RepositoriesProviderHelper.checkQuery(queries, holder)
								? holder.getConnector().getSearcher().leverage(
										queries)
								: null;
			}

			@Override
			public boolean isOptimistic() {
				return true;
			}
		});
	}

	/**
	 * Each holder gets only the queries filterQueries keeps for it. Its answer is positional to
	 * that subset and is mapped back onto the full queries list.
	 */
	private void searchInternal(final List<TmQuery> queries,
			final List<List<XliffTmSegment>> result, final boolean byMt,
			final boolean explicitMt) throws TmException {
		doForAll(new BaseCallback<Void, List<List<XliffTmSegment>>>() {
			@Override
			public void collectValue(TmConnectorHolder holder,
					List<List<XliffTmSegment>> value) {
				if (value != null) {
					// Recomputes the subset that execute sent. This relies on filterQueries
					// returning the same query instances, in the same order, for the same holder.
					List<TmQuery> v = RepositoriesProviderHelper.filterQueries(queries, holder);
					int i = 0;
					for (int k = 0; k < value.size(); k++) {
						// The identity comparison walks i forward to the query that produced value
						// entry k. Example: queries [A, B, C, D], the holder keeps [B, D] and
						// returns [hB, hD]. For k 0, i moves from 0 to 1, hB is added to result 1,
						// and i becomes 2. For k 1, i moves to 3 and hD is added to result 3.
						while (queries.get(i) != v.get(k)) {
							i++;
						}
						// A null inner list adds nothing for its query but keeps the alignment for
						// later entries.
						if (value.get(k) != null) {
							result.get(i).addAll(value.get(k));
						}
						i++;
					}
				}
			}

			@Override
			public List<List<XliffTmSegment>> execute(TmConnectorHolder holder)
					throws TmException {
				List<TmQuery> v = null;
				// v is assigned only when checkMt passes. An empty subset yields null, so the
				// holder's searcher is not called.
				return RepositoriesProviderHelper.checkMt(byMt, explicitMt, holder)
						&& !(v = RepositoriesProviderHelper.filterQueries(queries, holder)).isEmpty()
								? holder.getConnector().getSearcher().search(v)
								: null;
			}

			@Override
			public boolean isOptimistic() {
				return true;
			}
		});
	}

	/**
	 * Single-query search: the hits of each holder that passes both checks are appended to result
	 * in collection order.
	 */
	private void searchInternal(final TmQuery query,
			final List<XliffTmSegment> result, final boolean byMt,
			final boolean explicitMt) throws TmException {
		doForAll(new BaseCallback<Void, List<XliffTmSegment>>() {
			@Override
			public void collectValue(TmConnectorHolder holder,
					List<XliffTmSegment> value) {
				if (value != null) {
					result.addAll(value);
				}
			}

			@Override
			public List<XliffTmSegment> execute(TmConnectorHolder holder)
					throws TmException {
				return RepositoriesProviderHelper.checkMt(byMt, explicitMt, holder)
						&& RepositoriesProviderHelper.checkQuery(query, holder)
								? holder.getSearcher().search(query)
								: null;
			}

			@Override
			public boolean isOptimistic() {
				return true;
			}
		});
	}
}
