/*
 * Converts the lite queries and segments that clients send into full TM queries, runs them through
 * the session's TM connector, and reshapes the results. Each lite segment becomes an
 * XliffTmSegment via segment, which takes its locales from the resolver context. Leverage,
 * sub-segment and concordance searches and deletes go through the inherited call wrapper and may
 * raise OperationsException; update calls the updater directly.
 */
package org.brarimex.tm3.httpconnector.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LiteSegment;
import org.brarimex.tm3.api.LiteTmQuery;
import org.brarimex.tm3.api.LiteTmSegmentSearchQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.TmUpdateRequest;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperations;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;

/**
 * TM commands of one session, run through the TM connector's searcher and updater. Segments that
 * arrive as text are rebuilt as TXLF segments in the TM's language direction.
 */
class TmsOperations extends RepositoryOperations implements ITmsOperations {

    TmsOperations(RepositoryOperationsFactory factory, Object key, IConnector connector, ResolverContext context) {
        super(factory, key, connector, context);
    }

    private ITmConnector tm() {
        return (ITmConnector) getConnector();
    }

    private XliffTmSegment segment(LiteSegment lite) {
        // Null source or target text becomes an empty string, and the locales always come from the
        // resolver context, never from the lite segment.
        XliffTmSegment segment = new XliffTmSegment(lite.getSource() == null ? "" : lite.getSource(),
                getResolverContext().getSourceLocale(),
                lite.getTarget() == null ? "" : lite.getTarget(), getResolverContext().getTargetLocale());
        // Checksums are set only when given, so an absent one leaves the segment's own default in
        // place.
        if (lite.getPreviousChecksum() != null) {
            segment.setPreviousMd5Checksum(lite.getPreviousChecksum());
        }
        if (lite.getNextChecksum() != null) {
            segment.setNextMd5Checksum(lite.getNextChecksum());
        }
        return segment;
    }

    @Override
    public ServerInfo connect(TmsHttpConnectionInfo connectionInfo) {
        return connect(connectionInfo.getComment());
    }

    @Override
    public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws OperationsException {
        return call(() -> tm().getSearcher().concordanceSearch(query));
    }

    @Override
    public List<List<XliffTmSegment>> leverageSearch(LeverageBatchQuery<LiteTmQuery> query)
            throws OperationsException {
        // The batch is built from the incoming query, then its max results and a fresh query list
        // are set here, so the list receives only the converted queries below, in the incoming
        // order.
        LeverageBatchQuery<TmQuery> batch = new LeverageBatchQuery<>(query);
        batch.setMaxResults(query.getMaxResults());
        batch.setQueries(new ArrayList<>());
        for (LiteTmQuery lite : query.getQueries()) {
            TmQuery tmQuery = new TmQuery(segment(lite.getLiteSegment()));
            tmQuery.setMaxResults(lite.getMaxResults());
            tmQuery.setFuzzyThreshold(lite.getFuzzyThreshold());
            // Attributes are copied only when present, leaving the query's default map otherwise.
            if (lite.getLiteSegment().getAttributes() != null) {
                tmQuery.setAttributeMap(lite.getLiteSegment().getAttributes());
            }
            batch.getQueries().add(tmQuery);
        }
        // The searcher's result is copied into a new list in its own order.
        return new ArrayList<>(call(() -> tm().getSearcher().leverage(batch)));
    }

    /**
     * The TM segments holding parts of the query segment, each once; the client marks the parts
     * itself.
     */
    @Override
    public Page<XliffTmSegment> segmentSearch(LiteTmSegmentSearchQuery query) throws OperationsException {
        SegmentSearchQuery search = new SegmentSearchQuery();
        search.setMaxResults(query.getMaxResults());
        search.setLocation(query.getLocation());
        search.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
        search.setCaseMatch(query.isCaseMatch());
        search.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
        search.setFixEquivRanges(query.isFixEquivRanges());
        search.setIgnoreAcronymMismatch(query.isIgnoreAcronymMismatch());
        search.setSegment(segment(query.getLiteSegment()));
        // The insertion-ordered set drops suggestions equal to one already seen, so a segment
        // matching several parts appears once: hits [A, B] and [B, C] give [A, B, C].
        Set<XliffTmSegment> found = new LinkedHashSet<>();
        for (SubSegmentHit hit : call(() -> tm().getSearcher().subSegmentSearch(search))) {
            for (XliffTmSegment suggestion : hit.getSuggestions()) {
                found.add(suggestion);
            }
        }
        // All collected segments go into this one page, with the set size as first and third
        // argument and 0 as second.
        return new Page<>(found.size(), 0, found.size(), new ArrayList<>(found));
    }

    @Override
    public BatchProcessResult update(TmUpdateRequest request) {
        // A copy of the request's segments is passed with the request's option, outside the call
        // wrapper.
        return tm().getUpdater().updateSegments(new ArrayList<>(request), request.getOption());
    }

    @Override
    public void delete(XliffTmSegment segment) throws OperationsException {
        call(() -> tm().getUpdater().removeSegment(segment));
    }
}
