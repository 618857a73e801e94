/*
 * Gathers steps shared by the HTTP connectors: building the resolver context a ClientAdapter
 * carries, turning pages or lists of XLIFF segments into match lists, and defaulting absent pages.
 * Each addResolverContext overload starts from initContext, which copies names, locales and
 * project from the server and connection info. Each then sets its own flags and installs the
 * context on the adapter. isUpdateable later reads the read-only flag these overloads set.
 */
package org.brarimex.tm3.httpconnector.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class ConnectorHelper {

    private static final Log LOG = LogFactory.getLog(ConnectorHelper.class);

    public static void addResolverContext(ClientAdapter adapter, TmgrBlacklistHttpConnectionInfo connectionInfo,
                                          ServerInfo serverInfo) {
        ResolverContext context = initContext(connectionInfo, serverInfo);
        // The context is read-only when either the connection or the server is marked read-only.
        context.setReadOnly(connectionInfo.isReadOnly() || serverInfo.isReadOnly());

        adapter.setContext(context);
    }

    public static void addResolverContext(ClientAdapter adapter, TmgrGlossaryHttpConnectionInfo connectionInfo,
                                          ServerInfo serverInfo) {
        ResolverContext context = initContext(connectionInfo, serverInfo);
        context.setReadOnly(connectionInfo.isReadOnly() || serverInfo.isReadOnly());

        adapter.setContext(context);
    }

    public static void addResolverContext(ClientAdapter adapter, TmsHttpConnectionInfo connectionInfo,
                                          ServerInfo serverInfo) {
        ResolverContext context = initContext(connectionInfo, serverInfo);
        // Only the TMS connection sets the secondary flag; the blacklist and glossary overloads
        // leave it at its default.
        context.setSecondary(connectionInfo.isSecondary());
        context.setReadOnly(connectionInfo.isReadOnly() || serverInfo.isReadOnly());

        adapter.setContext(context);
    }

    /**
     * A null page or an empty result list gives a new, empty, modifiable list rather than null.
     */
    public static List<TmSegmentMatch> buildMatchesFromSegments(Page<XliffTmSegment> page) {
        if (page == null || CollectionUtils.isEmpty(page.getResults())) {
            return new ArrayList<>(0);
        }

        List<TmSegmentMatch> matches = new ArrayList<>(page.getResults().size());
        for (XliffTmSegment seg : page.getResults()) {
            // The same list is passed for every segment, so matches collect in page order; the
            // presized capacity is only a starting size.
            WordFastCodec.fillTmSegmentMatches(LOG, matches, seg);
        }
        return matches;
    }

    public static List<TmSegmentMatch> buildMatchesFromSegments(List<XliffTmSegment> segments) {
        if (segments == null || CollectionUtils.isEmpty(segments)) {
            return new ArrayList<>(0);
        }

        List<TmSegmentMatch> matches = new ArrayList<>(segments.size());
        for (XliffTmSegment seg : segments) {
            WordFastCodec.fillTmSegmentMatches(LOG, matches, seg);
        }
        return matches;
    }

    /**
     * Lets callers treat a missing page, or a page with null results, as an empty page with zero
     * counts; any other page is returned as is.
     */
    public static <T> Page<T> getPage(Page<T> page) {
        if (page == null || page.getResults() == null) {
            return new Page<>(0, 0, 0, new ArrayList<>());
        }

        return page;
    }

    /**
     * A delegate connector, when present, decides alone. Otherwise the adapter's context must
     * exist and its read-only flag must be exactly FALSE, so a null flag counts as not updateable.
     */
    public static boolean isUpdateable(IConnector delegate, ClientAdapter adapter) {
        if (delegate != null) {
            return delegate.isUpdateable();
        }
        return adapter != null && adapter.getContext() != null
                && Boolean.FALSE.equals(adapter.getContext().getReadOnly());
    }

    /**
     * Copies only identity and locale fields; the read-only and secondary flags are left to the
     * callers.
     */
    private static ResolverContext initContext(ConnectionInfo connectionInfo, ServerInfo serverInfo) {
        ResolverContext context = new ResolverContext();

        context.setServerName(serverInfo.getName());
        context.setConnectionName(connectionInfo.getName());
        context.setSourceLocale(serverInfo.getSourceLocale());
        context.setTargetLocale(serverInfo.getTargetLocale());
        context.setProjectName(serverInfo.getProjectName());

        return context;
    }
}
