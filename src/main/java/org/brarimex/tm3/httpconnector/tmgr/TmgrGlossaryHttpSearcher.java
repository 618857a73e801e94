/*
 * Runs glossary term searches against a remote server by building a JSON command through the
 * connector's client adapter, executing it with the connector's streaming executor, and turning
 * the returned term holders into highlighted hits, a concordance page or raw search results. Each
 * search records a start time when metrics are requested, sends a SEGMENT_SEARCH or
 * CONCORDANCE_SEARCH command, resolves the response, and then attaches client elapsed time plus
 * server-reported time. That start time is one mutable field shared by every call on the instance,
 * so getTime reads whatever initStart last wrote. For servers below version 3, a batch search
 * becomes a loop of single-segment searches.
 */
package org.brarimex.tm3.httpconnector.tmgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AbstractSegmentQuery;
import org.brarimex.tm3.api.BaseQuery;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchSegmentSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.GlossaryConcordanceQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.GlossaryListTermsHolderResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.SegmentQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TermPageResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.util.ConnectorHelper;
import org.brarimex.tm3.httpconnector.util.ExecutionTimeExtractor;

public class TmgrGlossaryHttpSearcher implements IGlossarySearcher {

    private final ClientAdapter          _adapter;
    private final StreamingExecutor      _executor;
    private final TmgrGlossaryHttpConnector _connector;

    /**
     * Start of the current measured call in epoch milliseconds; stays -1 until a query asking for
     * metrics arrives, and is only read under that same condition.
     */
    private long                 _start = -1;

    /**
     * Package-private; the adapter and executor are taken from the connector once and reused for
     * every command this searcher sends.
     */
    TmgrGlossaryHttpSearcher(TmgrGlossaryHttpConnector connector) {
        _adapter = connector.getAdapter();
        _executor = connector.getExecutor();
        _connector = connector;
    }

    @Override
    public List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery query) throws TmException {

        // Servers before version 3 do not support batch segment search
        if (_adapter.getVersion() < 3) {
            // In this fallback each segment is searched with its own command and its own timing,
            // so hits carry per-segment execution times rather than one shared batch time.
            return batchSegmentSearchWithVersionLowerThanThree(query);
        }

        initStart(query);

        JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
        _adapter.addToCommand(cmd, BatchSegmentSearchQueryResolver.class, query);
        _adapter.executeLogged(_executor, cmd);

        List<TermsHolder<Term>> result = _adapter.getFromCommand(cmd,
                GlossaryListTermsHolderResolver.class);

        List<SegmentTermHit> finalResult = new ArrayList<>();

        // One query object is reused for every segment: its options are copied once from the batch
        // query and only the segment is swapped inside the loop.
        SegmentSearchQuery segmentQuery = new SegmentSearchQuery();
        segmentQuery.setMaxResults(query.getMaxResults());
        segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
        segmentQuery.setLocation(query.getLocation());
        segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
        segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
        segmentQuery.setCaseMatch(query.isCaseMatch());
        segmentQuery.setIgnoreAcronymMismatch(query.isIgnoreAcronymMismatch());

        List<XliffSegment> querySegments = query.getSegments();
        // The loop runs over the server's holders and reads the sent segments by the same index,
        // so the i-th holder must belong to the i-th segment of the request.
        for (int index = 0; index < result.size(); index++) {
            segmentQuery.setSegment(querySegments.get(index));
            finalResult.addAll(
                    SolrAnalyzerHelper.highlightSegmentGlossary(result.get(index).getResults(), segmentQuery));
        }

        if (query.isProvideMetrics()) {
            ExecutionTime time = getTime(cmd);
            // Every hit in the batch gets the same ExecutionTime, which covers the whole single
            // command.
            finalResult.forEach(f -> f.setExecutionTime(time));
        }

        return finalResult;
    }

    @Override
    public Page<Term> concordanceSearch(GlossaryConcordanceQuery query) throws TmException {

        initStart(query);

        JSONCommand cmd = _adapter.createCommand(Command.CONCORDANCE_SEARCH);
        _adapter.addToCommand(cmd, GlossaryConcordanceQueryResolver.class, query);
        _adapter.executeLogged(_executor, cmd);

        Page<Term> page = _adapter.getFromCommand(cmd, TermPageResolver.class);
        page = ConnectorHelper.getPage(page);
        // Highlighting uses the source and target locales of the adapter's context, not locales
        // from the query.
        SolrAnalyzerHelper.highlightGlossaryConcordance(page.getResults(), query, _adapter.getContext().getSourceLocale(),
                _adapter.getContext().getTargetLocale());

        if (query.isProvideMetrics()) {
            ExecutionTime time = getTime(cmd);
            // The timing is recorded on the page under the connected server's name.
            page.addExecutionTime(_connector.getServerInfo().getName(), time);
        }

        return page;
    }

    @Override
    public List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException {
        initStart(query);

        // The single segment is wrapped in a one-element batch so the same SEGMENT_SEARCH command
        // and resolver serve both entry points.
        BatchSegmentSearchQuery segmentQuery = new BatchSegmentSearchQuery();
        segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
        segmentQuery.setLocation(query.getLocation());
        segmentQuery.setMaxResults(query.getMaxResults());
        segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
        segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());

        List<XliffSegment> segments = new ArrayList<>();
        segments.add(query.getSegment());
        segmentQuery.setSegments(segments);

        JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
        _adapter.addToCommand(cmd, BatchSegmentSearchQueryResolver.class, segmentQuery);
        _adapter.executeLogged(_executor, cmd);

        List<TermsHolder<Term>> result = _adapter.getFromCommand(cmd,
                GlossaryListTermsHolderResolver.class);

        // Only the first holder is read because exactly one segment was sent; highlighting is done
        // against the original query, not the wrapper.
        List<SegmentTermHit> hits = SolrAnalyzerHelper.highlightSegmentGlossary(result.get(0).getResults(), query);

        if (query.isProvideMetrics()) {
            ExecutionTime time = getTime(cmd);
            hits.forEach(h -> h.setExecutionTime(time));
        }

        return hits;
    }

    @Override
    public List<SegmentTermHit> searchSegmentTerms(TextQuery query) throws TmException {

        initStart(query);

        JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
        _adapter.addToCommand(cmd, SegmentQueryResolver.class, query);
        _adapter.executeLogged(_executor, cmd);

        List<TermsHolder<Term>> hits = _adapter.getFromCommand(cmd,
                GlossaryListTermsHolderResolver.class);

        List<SegmentTermHit> finalResult = new ArrayList<>();

        // The query iterates its text values in request order; each holder is paired with the next
        // value, so the k-th holder is highlighted against the k-th text.
        Iterator<String> cleanValues = query.iterator();

        for(int index=0; index<hits.size(); index++) {
            String cleanText = cleanValues.next();
            List<SegmentTermHit> hit = SolrAnalyzerHelper.highlightTextGlossary(hits.get(index).getResults(),
                    cleanText, query.getLocation(), query.isFuzzy(), query.isMarkCaseDiffFuzzy(),
                    query.isCaseMatch(), query.isIgnoreAcronymMismatch());

            finalResult.addAll(hit);
        }

        if(query.isProvideMetrics()) {
            ExecutionTime time = getTime(cmd);
            finalResult.forEach(f -> f.setExecutionTime(time));
        }

        return finalResult;
    }

    @Override
    public SegmentSearchResult<Term> searchTerms(SegmentQuery query) throws TmException {
        // Both overloads share searchInternal, which returns the server's terms without
        // highlighting.
        return searchInternal(query);
    }

    @Override
    public SegmentSearchResult<Term> searchTerms(TextQuery query) throws TmException {
        return searchInternal(query);
    }

    /**
     * Unlike the version-3 path, this copy also carries the metrics flag, because each delegated
     * single-segment search does its own timing.
     */
    private List<SegmentTermHit> batchSegmentSearchWithVersionLowerThanThree(BatchSegmentSearchQuery query) throws TmException {

        List<SegmentTermHit> result = new ArrayList<>();

        SegmentSearchQuery segmentQuery = new SegmentSearchQuery();
        segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
        segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
        segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
        segmentQuery.setLocation(query.getLocation());
        segmentQuery.setMaxResults(query.getMaxResults());
        segmentQuery.setCaseMatch(query.isCaseMatch());
        segmentQuery.setIgnoreAcronymMismatch(query.isIgnoreAcronymMismatch());
        segmentQuery.setProvideMetrics(query.isProvideMetrics());

        List<XliffSegment> segments = query.getSegments();

        for (XliffSegment xliffSegment : segments) {
            segmentQuery.setSegment(xliffSegment);
            // Each call goes through the public single-segment search, which resets the shared
            // start time before its own command.
            result.addAll(searchSegmentTerms(segmentQuery));
        }

        return result;
    }

    private long getStartTime() {
        return _start;
    }

    /**
     * Client time is now minus the recorded start; for example a start at 1000 and a call at 1250
     * give 250 ms, paired with the server time read from the command's response.
     */
    private ExecutionTime getTime(JSONCommand cmd) {
        return new ExecutionTime(System.currentTimeMillis() - getStartTime(),
                ExecutionTimeExtractor.getExecutionTimeOnServer(cmd));
    }

    /**
     * When metrics are off the previous start value is left untouched; that is harmless because
     * getTime is only called when metrics are on.
     */
    private void initStart(BaseQuery query) {
        if (query.isProvideMetrics()) {
            _start = System.currentTimeMillis();
        }
    }

    /**
     * Sends one SEGMENT_SEARCH and adds each returned holder's term list to the result in response
     * order, one list per queried item.
     */
    private <T> SegmentSearchResult<Term> searchInternal(AbstractSegmentQuery<T> query) throws TmException {
        initStart(query);

        JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
        _adapter.addToCommand(cmd, SegmentQueryResolver.class, query);
        _adapter.executeLogged(_executor, cmd);

        List<TermsHolder<Term>> hits = _adapter.getFromCommand(cmd,
                GlossaryListTermsHolderResolver.class);

        SegmentSearchResult<Term> result = new SegmentSearchResult<>();
        for (TermsHolder<Term> holder : hits) {
            result.add(holder.getResults());
        }

        if (query.isProvideMetrics()) {
            ExecutionTime time = getTime(cmd);
            result.addExecutionTime(_connector.getServerInfo().getName(), time);
        }

        return result;
    }
}
