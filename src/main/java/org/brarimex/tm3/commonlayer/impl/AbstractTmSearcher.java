package org.brarimex.tm3.commonlayer.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.util.PenalizeHelper;

/**
 * The Class AbstractTmSearcher.
 */
public abstract class AbstractTmSearcher implements ITmSearcher {

    /**
     * Instantiates a new abstract tm searcher.
     *
     * @param connector
     *        the connector
     */
    public AbstractTmSearcher(ITmConnector connector) {
        // Connection and server info are read through the connector on every call, so a reconnect
        // is seen by later searches.
        _connector = connector;
    }

    public ITmConnector getConnector() {
        return _connector;
    }

    @Override
    public final List<List<XliffTmSegment>> search(List<TmQuery> tmQueries) throws TmException {
        // The output has one empty list per query, so slot i always matches query i, even when
        // there are no matches.
        int size = tmQueries.size();
        List<List<XliffTmSegment>> ret = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ret.add(new ArrayList<XliffTmSegment>());
        }
        List<List<TmSegmentMatch>> searchResults = searchInternal(tmQueries);
        // A null from searchInternal gives a list of empty lists, never null.
        if (searchResults == null) {
            return ret;
        }
        // Results are paired with queries by position, so the sizes must match exactly.
        if (searchResults.size() != size) {
            throw new TmException(String.format(Messages.getString("AbstractTmSearcher.0"), size, //$NON-NLS-1$
                    searchResults.size()));
        }
        int i = 0;
        for (List<TmSegmentMatch> result : searchResults) {
            // A null entry leaves that query's slot empty.
            if (result != null) {
                PenalizeHelper.postProcessSegments(ret.get(i), result, tmQueries.get(i), getConnectionInfo(),
                        getServerInfo());
            }
            i++;
        }
        return ret;
    }

    /**
     * Leverages a batch of queries and post-processes the matches.
     */
    @Override
    public LeverageSearchResult<XliffTmSegment> leverage(LeverageBatchQuery<TmQuery> query) throws TmException {
        LeverageSearchResult<TmSegmentMatch> searchResults = leverageBatchInternal(query);
        // A null or empty raw result returns null here, unlike the search methods, which return
        // empty lists.
        if (CollectionUtils.isEmpty(searchResults)) {
            return null;
        }
        LeverageSearchResult<XliffTmSegment> result = new LeverageSearchResult<>();
        // One slot is created per query before the post-processing fills them.
        result.initialize(query.getQueries().size());
        PenalizeHelper.postProcessSegments(result, searchResults, query, getConnectionInfo(), getServerInfo());
        return result;
    }

    @Override
    public final List<XliffTmSegment> search(TmQuery tmQuery) throws TmException {
        List<XliffTmSegment> ret = new ArrayList<>();
        List<TmSegmentMatch> searchResults = searchInternal(tmQuery);
        if (searchResults == null) {
            return ret;
        }
        PenalizeHelper.postProcessSegments(ret, searchResults, tmQuery, getConnectionInfo(), getServerInfo());
        return ret;
    }

    /**
     * Gets the connection info.
     *
     * @return the connection info
     */
    private TmConnectionInfo getConnectionInfo() {
        // This cast assumes the connector holds a TmConnectionInfo. Any other type throws
        // ClassCastException.
        return (TmConnectionInfo) getConnector().getConnectionInfo();
    }

    /**
     * Gets the server info.
     *
     * @return the server info
     */
    private ServerInfo getServerInfo() {
        // This is null while the connector is disconnected and is passed on as it is.
        return getConnector().getServerInfo();
    }

    /**
     * Search internal.
     *
     * @param tmQueries the queries
     *
     * @return the list< list< tm segment match>>
     *
     * @throws TmException the tm exception
     */
    protected List<List<TmSegmentMatch>> searchInternal(List<TmQuery> tmQueries) throws TmException {
        // By default the queries run one at a time, in order, so positions line up. A null result
        // for a query is passed through as a null entry.
        List<List<TmSegmentMatch>> ret = new ArrayList<>();
        for (TmQuery tmQuery : tmQueries) {
            ret.add(searchInternal(tmQuery));
        }
        return ret;
    }

    /**
     * Search internal.
     *
     * @param tmQuery the query
     *
     * @return the list< tm segment match>
     *
     * @throws TmException the tm exception
     */
    protected abstract List<TmSegmentMatch> searchInternal(TmQuery tmQuery) throws TmException;

    /**
     * Runs the batch leverage query and returns the raw matches.
     */
    protected abstract LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
            throws TmException;

    /**
     * The connector.
     */
    private final ITmConnector _connector;
}
