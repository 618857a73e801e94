/*
 * Serves glossary commands over HTTP by supplying the execute step of AbstractServlet. For each
 * request it turns the key header into a TmgrKey, asks the operations factory stored in the
 * servlet context for the matching ITmgrGlossaryOperations and reads that object's resolver
 * context. Then, by command, it converts the JSON request object into an API type, calls the
 * matching operation and stores any converted result in the holder for AbstractServlet to write.
 * Unlike the blacklist servlet it also handles CONCORDANCE_SEARCH, which returns a page of terms;
 * unsupported commands fail with an EXECUTION error.
 */
package org.brarimex.tm3.httpconnector.servlet.impl;

import jakarta.servlet.ServletException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.ConnectionString;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchProcessResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.GlossaryConcordanceQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.GlossaryListTermsHolderResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.GlossaryUpdateRequestResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.LiteSegmentSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.ServerInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TermPageResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TermResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrGlossaryHttpConnectionInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.ExecutionObjectHolder;
import org.brarimex.tm3.httpconnector.resolver.model.GlossaryUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;
import org.brarimex.tm3.httpconnector.servlet.ITmgrGlossaryOperations;
import org.brarimex.tm3.httpconnector.servlet.ITmgrGlossaryOperationsFactory;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;

public class TmgrGlossaryServlet extends AbstractServlet {

    private static final Log LOG = LogFactory.getLog(TmgrGlossaryServlet.class);

    private static final long serialVersionUID = -5230420297013143737L;

    /**
     * Set once in init from a servlet context attribute named by the glossary connection-string
     * context, so the factory must be stored under that name before this servlet initializes.
     */
    private ITmgrGlossaryOperationsFactory _operationsFactory;

    @Override
    public void init() throws ServletException {
        // The attribute is cast directly, so an object of another type stored under that name
        // makes init fail with ClassCastException.
        this._operationsFactory = (ITmgrGlossaryOperationsFactory) getServletContext()
                .getAttribute(ConnectionString.ConnectionStringContext.GLOSSARY.get(false));

        super.init();
    }

    /**
     * Order matters here: the key is resolved with a null context because the context comes only
     * from the operations object the key selects, and all later resolver calls then use that
     * context together with the request's version.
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
        ITmgrGlossaryOperations ops = this._operationsFactory.getOperations(key);
        ResolverContext ctx = ops.getResolverContext();

        // cmd cannot be null here, because doPost calls execute only after checkRequestHeaders has
        // rejected a missing or unknown command.
        switch (cmd) {
            case CONNECT:
                // Get the connection info from the request
                TmgrGlossaryHttpConnectionInfo info = fact.getResolver(TmgrGlossaryHttpConnectionInfoResolver.class,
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

            // The concordance query yields a Page of terms, which TermPageResolver converts back
            // into the JSON response.
            case CONCORDANCE_SEARCH:
                // Get the query from the request
                GlossaryConcordanceQuery q = fact.getResolver(GlossaryConcordanceQueryResolver.class, version)
                        .get(holder.getRequestObject(), ctx);
                // Perform the concordance search
                Page<Term> page = ops.concordanceSearch(q);
                // Set the response (Page)
                holder.setResponseObject(fact.getResolver(TermPageResolver.class, version).set(page, ctx));
                break;

            // The case labels share one scope because they have no braces, so this query and the
            // later batch result need names distinct from q and result.
            case SEGMENT_SEARCH:
                // Get the query from the request
                LiteSegmentSearchQuery q2 = fact.getResolver(LiteSegmentSearchQueryResolver.class, version)
                        .get(holder.getRequestObject(), ctx);
                // Perform the segment search
                List<TermsHolder<Term>> result = ops.segmentSearch(q2);
                // Set the response (list of terms holders)
                holder.setResponseObject(fact.getResolver(GlossaryListTermsHolderResolver.class, version).set(result, ctx));
                break;

            // The whole update request is passed on in one call, and the batch result reports its
            // outcome to the client.
            case UPDATE:
                // Make an update
                GlossaryUpdateRequest req = fact.getResolver(GlossaryUpdateRequestResolver.class, version)
                        .get(holder.getRequestObject(), ctx);
                BatchProcessResult result2 = ops.update(req);
                // Send back batch result
                holder.setResponseObject(fact.getResolver(BatchProcessResultResolver.class, version).set(result2, ctx));
                break;

            // The term to remove is read from the request object; like DISCONNECT, this command
            // leaves the response object unset.
            case DELETE:
                // Make a delete
                Term seg = fact.getResolver(TermResolver.class, version).get(holder.getRequestObject(), ctx);
                ops.delete(seg);
                // There is no response
                break;

            // Any command not listed above ends here and is reported as an EXECUTION error.
            default:
                throw new OperationsException(Messages.getString("TmgrGlossaryServlet.0"), //$NON-NLS-1$
                        OperationsExceptionValue.EXECUTION);
        }
    }

    @Override
    protected Log getLogger() {
        return LOG;
    }

}
