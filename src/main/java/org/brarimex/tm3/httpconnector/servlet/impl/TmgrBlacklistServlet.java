/*
 * Serves blacklist commands over HTTP by supplying the execute step of AbstractServlet. For each
 * request it turns the key header into a TmgrKey, asks the operations factory stored in the
 * servlet context for the matching ITmgrBlacklistOperations and takes that object's resolver
 * context. It then converts the JSON request object into the API type the command needs, calls the
 * matching operation and converts any result back to JSON in the holder. CONNECT, DISCONNECT,
 * SEGMENT_SEARCH, UPDATE and DELETE are handled, and any other command fails with an EXECUTION
 * error.
 */
package org.brarimex.tm3.httpconnector.servlet.impl;

import jakarta.servlet.ServletException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.commonlayer.util.ConnectionString;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchProcessResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.BlacklistListTermsHolderResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.BlacklistTermResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.BlacklistUpdateRequestResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.LiteSegmentSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.ServerInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrBlacklistHttpConnectionInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.model.BlacklistUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.ExecutionObjectHolder;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;
import org.brarimex.tm3.httpconnector.servlet.ITmgrBlacklistOperations;
import org.brarimex.tm3.httpconnector.servlet.ITmgrBlacklistOperationsFactory;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;

public class TmgrBlacklistServlet extends AbstractServlet {

    private static final Log LOG = LogFactory.getLog(TmgrBlacklistServlet.class);

    private static final long serialVersionUID = 1277463650745234301L;

    /**
     * Set once in init from a servlet context attribute named by the blacklist connection-string
     * context, so the factory must be stored under that name before this servlet initializes.
     */
    private ITmgrBlacklistOperationsFactory _operationsFactory;

    @Override
    public void init() throws ServletException {
        // The attribute is cast directly, so an object of another type stored under that name
        // makes init fail with ClassCastException.
        this._operationsFactory = (ITmgrBlacklistOperationsFactory) getServletContext()
                .getAttribute(ConnectionString.ConnectionStringContext.BLACKLIST.get(false));

        super.init();
    }

    /**
     * The first steps must run in this order: the key is resolved with a null context because the
     * context comes only from the operations object the key selects, and every later resolver call
     * then uses that context and the request's version.
     */
    @SuppressWarnings("boxing")
    @Override
    protected void execute(ExecutionObjectHolder holder) throws OperationsException {
        IResolverFactory fact = getResolverFactory();
        int version = getVersion(holder);
        String ticket = getKey(holder);
        Command cmd = getCommand(holder);

        // Resolve the "key"
        TmgrKey key = fact.getResolver(TmgrKeyResolver.class, version).get(ticket, null);

        // Any OperationsException from the factory propagates to doPost and its value becomes the
        // gs4tr-err header.
        ITmgrBlacklistOperations ops = this._operationsFactory.getOperations(key);
        ResolverContext ctx = ops.getResolverContext();

        // cmd cannot be null here, because doPost calls execute only after checkRequestHeaders has
        // rejected a missing or unknown command.
        switch (cmd) {
            case CONNECT:
                // Get the connection info from the request
                TmgrBlacklistHttpConnectionInfo info = fact.getResolver(TmgrBlacklistHttpConnectionInfoResolver.class,
                        version).get(holder.getRequestObject(), ctx);
                // Connect
                ServerInfo serverInfo = ops.connect(info);
                // Set the response (server info)
                holder.setResponseObject(fact.getResolver(ServerInfoResolver.class, version).set(serverInfo, ctx));
                break;

            // The body doPost already parsed is ignored for this command, and no response object
            // is set.
            case DISCONNECT:
                // Just disconnect
                ops.disconnect();
                break;

            // The query is built from the request object with the key's context, and the list of
            // term holders found is converted back for the response.
            case SEGMENT_SEARCH:
                // Get the query from the request
                LiteSegmentSearchQuery q = fact.getResolver(LiteSegmentSearchQueryResolver.class, version)
                        .get(holder.getRequestObject(), ctx);
                // Perform the segment search
                List<TermsHolder<BlacklistTerm>> result = ops.segmentSearch(q);
                // Set the response (list of terms holders)
                holder.setResponseObject(
                        fact.getResolver(BlacklistListTermsHolderResolver.class, version).set(result, ctx));
                break;

            // The whole update request is passed on in one call, and the batch result reports its
            // outcome to the client.
            case UPDATE:
                // Make an update
                BlacklistUpdateRequest req = fact.getResolver(BlacklistUpdateRequestResolver.class, version)
                        .get(holder.getRequestObject(), ctx);
                BatchProcessResult result2 = ops.update(req);
                // Send back batch result
                holder.setResponseObject(fact.getResolver(BatchProcessResultResolver.class, version).set(result2, ctx));
                break;

            // The term to remove is read from the request object; like DISCONNECT, this command
            // leaves the response object unset.
            case DELETE:
                // Make a delete
                BlacklistTerm seg = fact.getResolver(BlacklistTermResolver.class, version)
                        .get(holder.getRequestObject(), ctx);
                ops.delete(seg);
                // There is no response
                break;

            // Commands that blacklists do not support, such as CONCORDANCE_SEARCH, end here and
            // are reported as EXECUTION errors.
            default:
                throw new OperationsException(Messages.getString("TmgrBlacklistServlet.0"), //$NON-NLS-1$
                        OperationsExceptionValue.EXECUTION);
        }
    }

    @Override
    protected Log getLogger() {
        return LOG;
    }

}
