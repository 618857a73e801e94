/*
 * Handles versioned external TM calls: init takes the operations factory from a servlet context
 * attribute, and execute serves each request. execute reads the version, key string and Command
 * from the holder through inherited helpers. It turns the key into a TmsKey, gets the operations
 * for that key and takes their ResolverContext. For each command it converts the holder's request
 * object into an API query with a resolver chosen by class and version. It then calls the matching
 * operation and converts the result back into the holder's response object.
 */
package org.brarimex.tm3.httpconnector.servlet.impl;

import jakarta.servlet.ServletException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LiteTmQuery;
import org.brarimex.tm3.api.LiteTmSegmentSearchQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.util.ConnectionString;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchProcessResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.LeverageTmLiteBatchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.LiteTmSegmentSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.ServerInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmConcordanceQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmUpdateRequestResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmsHttpConnectionInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmsKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.XliffBatchResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.XliffTmSegmentPageResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.XliffTmSegmentResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.ExecutionObjectHolder;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.TmUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperations;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperationsFactory;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;

/**
 * External API Call Servlet
 */
public class TmsServlet extends AbstractServlet {
    private static final long serialVersionUID = -5719415753950044669L;

    /**
     * Log
     */
    private static final Log LOG = LogFactory.getLog(TmsServlet.class);

    /**
     * TM data store operations
     */
    private ITmsOperationsFactory _operationsFactory;

    /**
     * The function to return Logger instance
     *
     * @return Logger - Logger instance
     */
    @Override
    protected Log getLogger() {
        return LOG;
    }

    @Override
    public void init() throws ServletException {
        // The attribute name comes from ConnectionString.ConnectionStringContext.TM.get(false),
        // and something must store the factory under it before init runs. If the attribute is
        // absent, the field stays null and every execute call fails with a NullPointerException
        // when it asks for operations.
        _operationsFactory = (ITmsOperationsFactory) getServletContext()
                                                                         .getAttribute(ConnectionString.ConnectionStringContext.TM
                                                                                                                                .get(false));
        super.init();
    }

    /**
     * The function to execute command
     *
     * @param holder - Execution holder object
     * @throws OperationsException - If it cannot execute due to some reason
     *                             specified with {@link OperationsExceptionValue}
     */
    @SuppressWarnings("squid:CallToDeprecatedMethod")
    @Override
    protected void execute(ExecutionObjectHolder holder) throws OperationsException {
        // The version read here is passed to every getResolver call below, so one request uses one
        // version's resolvers throughout.
        IResolverFactory fact = getResolverFactory();
        int version = getVersion(holder);
        String ticket = getKey(holder);
        Command cmd = getCommand(holder);

        // The key is resolved with a null context because no ResolverContext exists until the
        // operations for this key are found. The context taken from ops is then passed to every
        // later resolver.
        TmsKey key = fact.getResolver(TmsKeyResolver.class, version).get(ticket, null);
        ITmsOperations ops = _operationsFactory.getOperations(key);
        ResolverContext ctx = ops.getResolverContext();

        // Each case decodes the request object, calls one ITmsOperations method and, where that
        // method returns a value, encodes it as the response object.
        switch (cmd) {
        case CONNECT:
            TmsHttpConnectionInfo info = fact.getResolver(TmsHttpConnectionInfoResolver.class, version)
                    .get(holder.getRequestObject(), ctx);
            ServerInfo serverInfo = ops.connect(info);
            holder.setResponseObject(fact.getResolver(ServerInfoResolver.class, version).set(serverInfo, ctx));
            break;
        case DISCONNECT:
            // No response object is set for DISCONNECT, so the holder keeps whatever response it
            // already had.
            ops.disconnect();
            break;
        case CONCORDANCE_SEARCH:
            TmConcordanceQuery q = fact.getResolver(TmConcordanceQueryResolver.class, version)
                    .get(holder.getRequestObject(), ctx);
            // The page variable is reused by SEGMENT_SEARCH, and both searches encode their result
            // with the same XliffTmSegmentPageResolver.
            Page<XliffTmSegment> page = ops.concordanceSearch(q);
            holder.setResponseObject(fact.getResolver(XliffTmSegmentPageResolver.class, version).set(page, ctx));
            break;
        case LEVERAGE_SEARCH:
            LeverageBatchQuery<LiteTmQuery> lq = fact.getResolver(LeverageTmLiteBatchQueryResolver.class, version)
                    .get(holder.getRequestObject(), ctx);
            // The leverage result is a list of segment lists, which is encoded as a whole by
            // XliffBatchResultResolver.
            List<List<XliffTmSegment>> result = ops.leverageSearch(lq);
            holder.setResponseObject(fact.getResolver(XliffBatchResultResolver.class, version).set(result, ctx));
            break;
        case SEGMENT_SEARCH:
            LiteTmSegmentSearchQuery sq = fact.getResolver(LiteTmSegmentSearchQueryResolver.class, version)
                    .get(holder.getRequestObject(), ctx);
            page = ops.segmentSearch(sq);
            holder.setResponseObject(fact.getResolver(XliffTmSegmentPageResolver.class, version).set(page, ctx));
            break;
        case UPDATE:
            TmUpdateRequest req = fact.getResolver(TmUpdateRequestResolver.class, version)
                    .get(holder.getRequestObject(), ctx);
            // The update returns a BatchProcessResult, which is encoded back to the caller.
            BatchProcessResult br = ops.update(req);
            holder.setResponseObject(fact.getResolver(BatchProcessResultResolver.class, version).set(br, ctx));
            break;
        case DELETE:
            XliffTmSegment seg = fact.getResolver(XliffTmSegmentResolver.class, version)
                    .get(holder.getRequestObject(), ctx);
            // Like DISCONNECT, DELETE writes no response object.
            ops.delete(seg);
            break;
        default:
            // Any Command constant without a case above ends here. The error message is looked up
            // under the Messages key and the exception carries the EXECUTION value.
            throw new OperationsException(Messages.getString("TmsServlet.0"),  //$NON-NLS-1$
                    OperationsExceptionValue.EXECUTION);
        }
    }
}
