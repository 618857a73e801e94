/*
 * Operations a translation memory connection offers through the HTTP connector, each failing with
 * OperationsException. They cover connecting and disconnecting, a resolver context for converting
 * request and response objects, concordance and segment searches that return pages of XLIFF
 * segments, batched leverage searches, batch updates and single-segment deletes. Implementations
 * are obtained from ITmsOperationsFactory by TmsKey.
 */
package org.brarimex.tm3.httpconnector.servlet;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LiteTmQuery;
import org.brarimex.tm3.api.LiteTmSegmentSearchQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.TmUpdateRequest;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;

public interface ITmsOperations {

    ServerInfo connect(TmsHttpConnectionInfo connectionInfo) throws OperationsException;

    ResolverContext getResolverContext() throws OperationsException;

    void disconnect() throws OperationsException;

    Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws OperationsException;

    /**
     * Takes a whole batch of lite queries in one call and returns the segments as a list of lists
     * rather than a single page.
     */
    List<List<XliffTmSegment>> leverageSearch(LeverageBatchQuery<LiteTmQuery> leverageBatchSearchQuery)
            throws OperationsException;

    Page<XliffTmSegment> segmentSearch(LiteTmSegmentSearchQuery query) throws OperationsException;

    BatchProcessResult update(TmUpdateRequest tmSegments) throws OperationsException;

    void delete(XliffTmSegment segment) throws OperationsException;

}
