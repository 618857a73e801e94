/*
 * Presents a set of blacklist connectors as one searcher and updater by fanning each call out to
 * every connector holder kept by the superclass. Each public operation wraps its per-holder work
 * in an anonymous collector. That collector's execute method first asks RepositoriesProviderHelper
 * whether the holder accepts the term or query, and only then calls the holder's own updater or
 * searcher. The collector type chosen for each operation decides how the per-holder results are
 * merged into the single returned value. Holders are built by createConnectorHolder, which gives
 * each one a reference back to this provider.
 */
package org.brarimex.tm3.commonlayer;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.BlacklistConnectionInfo;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistComponentProvider;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcherProvider;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdaterProvider;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.commonlayer.model.BlacklistConnectorHolder;

public class BlacklistRepositoriesProvider
		extends AbstractRepositoriesProvider<BlacklistConnectorHolder, IBlacklistComponentProvider>
		implements IBlacklistSearcher, IBlacklistUpdater, IBlacklistSearcherProvider, IBlacklistUpdaterProvider {

	public BlacklistRepositoriesProvider(ConnectorProvider provider, List<ConnectionInfo> connectionInfos)
			throws TmException {
		// BlacklistConnectionInfo.class is the connection info type handed to the superclass along
		// with the full list of infos.
		super(provider, connectionInfos, BlacklistConnectionInfo.class);
	}

	@Override
	public boolean addTerm(final BlacklistTerm term, final UpdateOption option) throws TmException {
		return doForAll(new BooleanCollector() {
			@Override
			public Boolean execute(BlacklistConnectorHolder holder) throws TmException {
				// The && short-circuits, so a holder that fails checkUpdate is never asked to add
				// the term and counts as false for the BooleanCollector.
				return RepositoriesProviderHelper.checkUpdate(term, holder) && holder.getUpdater().addTerm(term, option);
			}
		});
	}

	@Override
	public BatchProcessResult addTerms(final List<BlacklistTerm> terms, final UpdateOption option) {
		// Unlike the other operations, this one goes through doForAllQuiet and declares no
		// TmException; the combined BatchProcessResult is read from the collector with getResult.
		return doForAllQuiet(new BatchProcessResultCollector() {
			@Override
			public BatchProcessResult execute(BlacklistConnectorHolder holder) throws TmException {
				List<BlacklistTerm> r = RepositoriesProviderHelper.filterUpdate(terms, holder);
				// Each holder gets only the terms that filterUpdate keeps for it; when none
				// remain, the holder's updater is skipped and null is returned instead of an empty
				// batch result.
				return r.isEmpty() ? null : holder.getUpdater().addTerms(r, option);
			}
		}).getResult();
	}

	@Override
	public List<SegmentBlacklistTermHit> batchSegmentsSearch(final BatchSegmentSearchQuery query) throws TmException {
		return doForAll(new ListCollector<SegmentBlacklistTermHit>() {
			@Override
			public List<SegmentBlacklistTermHit> execute(BlacklistConnectorHolder holder) throws TmException {
				// A holder whose checkQuery fails yields null rather than being searched.
				return RepositoriesProviderHelper.checkQuery(query, holder) ? holder.getSearcher().batchSegmentsSearch(query) : null;
			}
		});
	}

	/**
	 * The provider serves as its own searcher and updater, so callers of these getters reach the
	 * fan-out behaviour rather than any single connector.
	 */
	public IBlacklistSearcher getSearcher() {
		return this;
	}

	public IBlacklistUpdater getUpdater() {
		return this;
	}

	@Override
	public boolean removeAllTerms() throws TmException {
		return doForAll(new BooleanCollector() {
			@Override
			public Boolean execute(BlacklistConnectorHolder holder) throws TmException {
				// There is no term to check here, so canUpdate alone decides whether this holder's
				// updater is called.
				return RepositoriesProviderHelper.canUpdate(holder) && holder.getUpdater().removeAllTerms();
			}
		});
	}

	@Override
	public boolean removeTerm(final BlacklistTerm term) throws TmException {
		return doForAll(new BooleanCollector() {
			@Override
			public Boolean execute(BlacklistConnectorHolder holder) throws TmException {
				return RepositoriesProviderHelper.checkUpdate(term, holder) && holder.getUpdater().removeTerm(term);
			}
		});
	}

	@Override
	public List<SegmentBlacklistTermHit> searchSegmentTerms(final SegmentSearchQuery query) throws TmException {
		// The LimitedListCollector is given the query's maxResults as its limit; the TextQuery
		// overload below does the same.
		return doForAll(new LimitedListCollector<SegmentBlacklistTermHit>(query.getMaxResults()) {
			@Override
			public List<SegmentBlacklistTermHit> execute(BlacklistConnectorHolder holder) throws TmException {
				return RepositoriesProviderHelper.checkQuery(query, holder) ? holder.getSearcher().searchSegmentTerms(query) : null;
			}
		});
	}

	@Override
	public List<SegmentBlacklistTermHit> searchSegmentTerms(final TextQuery query) throws TmException {
		return doForAll(new LimitedListCollector<SegmentBlacklistTermHit>(query.getMaxResults()) {
			@Override
			public List<SegmentBlacklistTermHit> execute(BlacklistConnectorHolder holder) throws TmException {
				return RepositoriesProviderHelper.checkQuery(query, holder) ? holder.getSearcher().searchSegmentTerms(query) : null;
			}
		});
	}

	@Override
	public SegmentSearchResult<BlacklistTerm> searchTerms(final SegmentQuery query) throws TmException {
		// Term searches merge per-holder SegmentSearchResult values through SegmentSearchCollector
		// rather than a list collector.
		return doForAll(new SegmentSearchCollector<BlacklistTerm>() {
			@Override
			public SegmentSearchResult<BlacklistTerm> execute(BlacklistConnectorHolder holder) throws TmException {
				return RepositoriesProviderHelper.checkQuery(query, holder) ? holder.getSearcher().searchTerms(query) : null;
			}
		});
	}

	@Override
	public SegmentSearchResult<BlacklistTerm> searchTerms(final TextQuery query) throws TmException {
		return doForAll(new SegmentSearchCollector<BlacklistTerm>() {
			@Override
			public SegmentSearchResult<BlacklistTerm> execute(BlacklistConnectorHolder holder) throws TmException {
				return RepositoriesProviderHelper.checkQuery(query, holder) ? holder.getSearcher().searchTerms(query) : null;
			}
		});
	}

	@Override
	protected BlacklistConnectorHolder createConnectorHolder(IConnector connector) {
		// The cast throws ClassCastException for a connector that does not implement
		// IBlacklistConnector.
		return new BlacklistConnectorHolder((IBlacklistConnector) connector, this);
	}

	@Override
	protected Class<IBlacklistComponentProvider> getComponentProviderInteface() {
		return IBlacklistComponentProvider.class;
	}

}
