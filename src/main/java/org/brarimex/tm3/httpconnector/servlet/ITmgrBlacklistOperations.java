/*
 * Operations a blacklist connection offers through the HTTP connector, from connecting and
 * disconnecting to searching, batch updating and deleting terms, all failing with
 * OperationsException. TmgrBlacklistServlet gets one implementation per key from the factory and
 * reads its resolver context before every command, using it to convert request and response
 * objects.
 */
package org.brarimex.tm3.httpconnector.servlet;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.httpconnector.resolver.model.BlacklistUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;

public interface ITmgrBlacklistOperations {

    ServerInfo connect(TmgrBlacklistHttpConnectionInfo connectionInfo) throws OperationsException;

    void delete(BlacklistTerm term) throws OperationsException;

    void disconnect() throws OperationsException;

    ResolverContext getResolverContext() throws OperationsException;

    List<TermsHolder<BlacklistTerm>> segmentSearch(LiteSegmentSearchQuery query) throws OperationsException;

    BatchProcessResult update(BlacklistUpdateRequest request) throws OperationsException;

}
