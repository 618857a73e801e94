/*
 * Operations a glossary connection offers through the HTTP connector: connecting and
 * disconnecting, paged concordance search, segment search returning term holders, batch updates
 * and single-term deletes, all failing with OperationsException. TmgrGlossaryServlet gets one
 * implementation per key from the factory and reads its resolver context before each command, so
 * every request and response object is converted with that context.
 */
package org.brarimex.tm3.httpconnector.servlet;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.model.GlossaryUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;

public interface ITmgrGlossaryOperations {

    Page<Term> concordanceSearch(GlossaryConcordanceQuery query) throws OperationsException;

    ServerInfo connect(TmgrGlossaryHttpConnectionInfo connectionInfo) throws OperationsException;

    void delete(Term term) throws OperationsException;

    void disconnect() throws OperationsException;

    ResolverContext getResolverContext() throws OperationsException;

    List<TermsHolder<Term>> segmentSearch(LiteSegmentSearchQuery query) throws OperationsException;

    BatchProcessResult update(GlossaryUpdateRequest request) throws OperationsException;

}
