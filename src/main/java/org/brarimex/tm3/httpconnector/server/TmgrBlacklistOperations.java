/*
 * Casts the session's connector to a blacklist connector on each command and delegates to its
 * searcher and updater. Searches and deletes run inside the inherited call wrapper and so can
 * raise OperationsException, while update goes to the updater directly and declares nothing.
 */
package org.brarimex.tm3.httpconnector.server;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.httpconnector.resolver.model.BlacklistUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.servlet.ITmgrBlacklistOperations;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;

/**
 * Blacklist commands of one session, run through the blacklist connector's searcher and updater.
 */
class TmgrBlacklistOperations extends RepositoryOperations implements ITmgrBlacklistOperations {

    TmgrBlacklistOperations(RepositoryOperationsFactory factory, Object key, IConnector connector,
            ResolverContext context) {
        super(factory, key, connector, context);
    }

    private IBlacklistConnector blacklist() {
        // A connector of another kind makes this cast throw ClassCastException at the first
        // command, not at construction.
        return (IBlacklistConnector) getConnector();
    }

    @Override
    public ServerInfo connect(TmgrBlacklistHttpConnectionInfo connectionInfo) {
        // Only the comment of the connection info is passed on to the inherited connect.
        return connect(connectionInfo.getComment());
    }

    /**
     * One holder per segment of the query, with the terms found in it.
     */
    @Override
    public List<TermsHolder<BlacklistTerm>> segmentSearch(LiteSegmentSearchQuery query) throws OperationsException {
        List<TermsHolder<BlacklistTerm>> result = new ArrayList<>();
        // The query is converted by toTextQuery first; each inner list from the searcher is
        // wrapped in order, so the result has exactly as many holders as the searcher returned
        // lists.
        for (List<BlacklistTerm> terms : call(() -> blacklist().getSearcher().searchTerms(toTextQuery(query)))) {
            result.add(new TermsHolder<>(terms));
        }
        return result;
    }

    @Override
    public BatchProcessResult update(BlacklistUpdateRequest request) {
        return blacklist().getUpdater().addTerms(new ArrayList<>(request), request.getOption());
    }

    @Override
    public void delete(BlacklistTerm term) throws OperationsException {
        call(() -> blacklist().getUpdater().removeTerm(term));
    }
}
