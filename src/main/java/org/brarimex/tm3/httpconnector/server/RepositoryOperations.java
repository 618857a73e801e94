package org.brarimex.tm3.httpconnector.server;

import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.LiteSegment;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

/**
 * What the TM, glossary and blacklist operations share: one connected repository for one client
 * session, whose locales form the resolver context, and the mapping of repository failures to
 * EXECUTION.
 */
abstract class RepositoryOperations {

    static OperationsException failure(Exception e) {
        return new OperationsException(e.getMessage(), e, OperationsExceptionValue.EXECUTION);
    }

    /**
     * The texts searched for go into a TextQuery: the targets of the segments when the query looks
     * at the target side, else their sources. An empty text arrives as null and is searched as "".
     */
    static TextQuery toTextQuery(LiteSegmentSearchQuery query) {
        TextQuery result = new TextQuery();
        result.setMaxResults(query.getMaxResults());
        result.setLocation(query.getLocation());
        result.setFuzzy(query.isFuzzySearchEnabled());
        result.setCaseMatch(query.isCaseMatch());
        result.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
        result.setIgnoreAcronymMismatch(query.isIgnoreAcronymMismatch());
        if (query.getSegments() != null) {
            for (LiteSegment segment : query.getSegments()) {
                String text = QueryMatchLocation.TARGET.equals(query.getLocation()) ? segment.getTarget()
                        : segment.getSource();
                result.addValue(text == null ? "" : text);
            }
        }
        return result;
    }

    private final RepositoryOperationsFactory _factory;

    private final Object _key;

    private final IConnector _connector;

    private final ResolverContext _context;

    RepositoryOperations(RepositoryOperationsFactory factory, Object key, IConnector connector,
            ResolverContext context) {
        _factory = factory;
        _key = key;
        _connector = connector;
        _context = context;
    }

    /**
     * The repository was connected when these operations were made; connect keeps the client's
     * comment for the updates of the session and answers the repository's server info.
     */
    ServerInfo connect(String comment) {
        _connector.getConnectionInfo().setComment(comment);
        ServerInfo info = _connector.getServerInfo();
        info.setProjectName(_context.getProjectName());
        return info;
    }

    public void disconnect() {
        _factory.remove(_key);
        _connector.disconnect();
    }

    public ResolverContext getResolverContext() {
        return _context;
    }

    IConnector getConnector() {
        return _connector;
    }

    interface Call<T> {
        T run() throws TmException;
    }

    static <T> T call(Call<T> call) throws OperationsException {
        try {
            return call.run();
        } catch (TmException | RuntimeException e) {
            throw failure(e);
        }
    }
}
