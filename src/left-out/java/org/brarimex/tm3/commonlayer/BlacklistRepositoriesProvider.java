/*
 * Runs each blacklist search and update across a set of connector holders, one per connection, by
 * handing doForAll or doForAllQuiet a collector that matches the result type. Each callback first
 * asks RepositoriesProviderHelper whether the holder accepts the query, term or update. A rejected
 * holder yields null for searches and batch adds, or false for single-term updates, without
 * touching its connector. The provider is its own searcher and updater, so callers reach every
 * holder through one object.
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

    /**
     * BlacklistConnectionInfo.class is passed to the base class with the connection list, and the
     * base class is built from that class.
     */
    public BlacklistRepositoriesProvider(ConnectorProvider connectorProvider, List<ConnectionInfo> cis)
            throws TmException {
        super(connectorProvider, cis, BlacklistConnectionInfo.class);
    }

    @Override
    public boolean addTerm(final BlacklistTerm term, final UpdateOption option) throws TmException {
        return doForAll(new BooleanCollector() {

            @Override
            public Boolean execute(BlacklistConnectorHolder holder) throws TmException {
                // The && short-circuits, so a holder whose checkUpdate rejects the term returns
                // false and its updater's addTerm is never called.
                return RepositoriesProviderHelper.checkUpdate(term, holder)
                        && holder.getUpdater().addTerm(term, option);
            }
        });
    }

    @Override
    public BatchProcessResult addTerms(final List<BlacklistTerm> terms, final UpdateOption option) {
        // This method declares no TmException, unlike the single-term add, so it goes through
        // doForAllQuiet and reads the combined outcome from the collector with getResult().
        return doForAllQuiet((new BatchProcessResultCollector() {

            @Override
            public BatchProcessResult execute(BlacklistConnectorHolder holder) throws TmException {
                // filterUpdate narrows the batch to the terms this holder will take; for example,
                // 5 terms of which 2 are accepted send only those 2 to this holder.
                List<BlacklistTerm> r = RepositoriesProviderHelper.filterUpdate(terms, holder);
                // An empty remainder gives null, so a holder that accepts none of the terms is
                // never sent an empty batch.
                return r.isEmpty() ? null : holder.getUpdater().addTerms(r, option);
            }
        })).getResult();
    }

    @Override
    public List<SegmentBlacklistTermHit> batchSegmentsSearch(final BatchSegmentSearchQuery query) throws TmException {
        return doForAll(new ListCollector<SegmentBlacklistTermHit>() {

            @Override
            public List<SegmentBlacklistTermHit> execute(BlacklistConnectorHolder holder) throws TmException {
                // Null marks a holder that checkQuery rejects for this query, so it adds nothing
                // to the collected hits.
                return RepositoriesProviderHelper.checkQuery(query, holder)
                        ? holder.getSearcher().batchSegmentsSearch(query)
                        : null;
            }
        });
    }

    @Override
    public IBlacklistSearcher getSearcher() {
        // Returning this, rather than a single holder's searcher, keeps every search obtained here
        // spread over all holders.
        return this;
    }

    @Override
    public IBlacklistUpdater getUpdater() {
        return this;
    }

    @Override
    public boolean removeAllTerms() throws TmException {
        return doForAll(new BooleanCollector() {

            @Override
            public Boolean execute(BlacklistConnectorHolder holder) throws TmException {
                // There is no term to check, so only canUpdate gates the holder before its updater
                // clears it.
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
        // The collector is built with the query's maximum result count, which is shared by the
        // hits from all holders.
        return doForAll(new LimitedListCollector<SegmentBlacklistTermHit>(query.getMaxResults()) {

            @Override
            public List<SegmentBlacklistTermHit> execute(BlacklistConnectorHolder holder) throws TmException {
                return RepositoriesProviderHelper.checkQuery(query, holder)
                        ? holder.getSearcher().searchSegmentTerms(query)
                        : null;
            }
        });
    }

    @Override
    public List<SegmentBlacklistTermHit> searchSegmentTerms(final TextQuery query) throws TmException {
        // Same flow as the segment-query overload, with a plain text query whose maximum result
        // count is passed to the collector.
        return doForAll(new LimitedListCollector<SegmentBlacklistTermHit>(query.getMaxResults()) {

            @Override
            public List<SegmentBlacklistTermHit> execute(BlacklistConnectorHolder holder) throws TmException {
                return RepositoriesProviderHelper.checkQuery(query, holder)
                        ? holder.getSearcher().searchSegmentTerms(query)
                        : null;
            }
        });
    }

    @Override
    public SegmentSearchResult<BlacklistTerm> searchTerms(final SegmentQuery query) throws TmException {
        // Each accepting holder returns its own SegmentSearchResult, and rejected holders return
        // null to the collector.
        return doForAll(new SegmentSearchCollector<BlacklistTerm>() {

            @Override
            public SegmentSearchResult<BlacklistTerm> execute(BlacklistConnectorHolder holder) throws TmException {
                return RepositoriesProviderHelper.checkQuery(query, holder)
                        ? holder.getSearcher().searchTerms(query)
                        : null;
            }
        });
    }

    @Override
    public SegmentSearchResult<BlacklistTerm> searchTerms(final TextQuery query) throws TmException {
        return doForAll(new SegmentSearchCollector<BlacklistTerm>() {

            @Override
            public SegmentSearchResult<BlacklistTerm> execute(BlacklistConnectorHolder holder) throws TmException {
                return RepositoriesProviderHelper.checkQuery(query, holder)
                        ? holder.getSearcher().searchTerms(query)
                        : null;
            }
        });
    }

    @Override
    protected BlacklistConnectorHolder createConnectorHolder(IConnector connector) {
        // The cast requires every connector given here to be an IBlacklistConnector; any other
        // connector type throws ClassCastException. The holder also receives this provider.
        return new BlacklistConnectorHolder((IBlacklistConnector) connector, this);
    }

    @Override
    protected Class<IBlacklistComponentProvider> getComponentProviderInteface() {
        // Gives the base class the component provider interface type that this blacklist variant
        // works with.
        return IBlacklistComponentProvider.class;
    }
}
