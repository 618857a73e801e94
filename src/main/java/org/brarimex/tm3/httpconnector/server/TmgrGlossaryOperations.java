/*
 * Casts the session's connector to a glossary connector on each command and delegates to its
 * searcher and updater. Concordance and segment searches and deletes run inside the inherited call
 * wrapper and can raise OperationsException; update calls the updater directly and declares none.
 */
package org.brarimex.tm3.httpconnector.server;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.model.GlossaryUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.servlet.ITmgrGlossaryOperations;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;

/**
 * Glossary commands of one session, run through the glossary connector's searcher and updater.
 */
class TmgrGlossaryOperations extends RepositoryOperations implements ITmgrGlossaryOperations {

    TmgrGlossaryOperations(RepositoryOperationsFactory factory, Object key, IConnector connector,
            ResolverContext context) {
        super(factory, key, connector, context);
    }

    private IGlossaryConnector glossary() {
        // A connector of another kind fails only here, with ClassCastException, when a command
        // first runs.
        return (IGlossaryConnector) getConnector();
    }

    @Override
    public ServerInfo connect(TmgrGlossaryHttpConnectionInfo connectionInfo) {
        // Only the comment of the connection info reaches the inherited connect.
        return connect(connectionInfo.getComment());
    }

    @Override
    public Page<Term> concordanceSearch(GlossaryConcordanceQuery query) throws OperationsException {
        // The concordance query is passed unchanged and the searcher's page is returned as is.
        return call(() -> glossary().getSearcher().concordanceSearch(query));
    }

    /**
     * One holder per segment of the query, with the terms found in it.
     */
    @Override
    public List<TermsHolder<Term>> segmentSearch(LiteSegmentSearchQuery query) throws OperationsException {
        List<TermsHolder<Term>> result = new ArrayList<>();
        // Inner lists are wrapped one by one in the searcher's order, so holder i matches the i-th
        // list returned.
        for (List<Term> terms : call(() -> glossary().getSearcher().searchTerms(toTextQuery(query)))) {
            result.add(new TermsHolder<>(terms));
        }
        return result;
    }

    @Override
    public BatchProcessResult update(GlossaryUpdateRequest request) {
        // The request's terms are copied into a new list and sent with the request's option.
        return glossary().getUpdater().addTerms(new ArrayList<>(request), request.getOption());
    }

    @Override
    public void delete(Term term) throws OperationsException {
        call(() -> glossary().getUpdater().removeTerm(term));
    }
}
