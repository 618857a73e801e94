/*
 * Turns translation-memory queries into machine-translation matches. It sends their source texts
 * to the connector's translation service in one batch call and wraps each non-empty translation as
 * a match or search result. leverageBatchInternal delegates to the batch searchInternal and copies
 * its lists by position, leverageNew does the same for search queries, and the single-query
 * searchInternal translates one text. Source and target locales come from the server info, while
 * the connection info's text-only flag picks plain text or XLIFF content. The connector and the
 * target engine captured at construction are shared by every call.
 */
package org.brarimex.tm3.mt.translationservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.impl.AbstractMtTmSearcher;
import org.brarimex.tm3.mt.model.MtTmSegmentMatch;

public class TranslationServiceTmSearcher extends AbstractMtTmSearcher {

    private TranslationServiceTmConnector _connector;

    /**
     * Read once from the connection info at construction and handed to every MtTmSegmentMatch this
     * searcher builds.
     */
    private XliffTargetEngine             _targetEngine;

    TranslationServiceTmSearcher(TranslationServiceTmConnector connector) {
        super(connector);
        _connector = connector;
        // The connector's connection info must already be available when the searcher is
        // constructed.
        _targetEngine = _connector.getConnectionInfo().getTargetEngine();
    }

    @Override
    public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
                    throws TmException {
        long startTime = System.currentTimeMillis();
        LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<TmSegmentMatch>();
        // Sized to the query count so that the loop below can address each query's slot with
        // get(i).
        result.initialize(query.getQueries().size());

        // Null when the service returns no translations; the loop condition then skips copying,
        // and the result keeps one empty slot per query.
        List<List<TmSegmentMatch>> matches = searchInternal(query.getQueries());

        // Results are copied by position, so list i belongs to query i.
        for (int i = 0; matches != null && i < query.getQueries().size(); i++) {
            result.get(i).addAll(matches.get(i));
        }
        if (query.isProvideMetrics()) {
            // Elapsed milliseconds cover the whole batch, translation call included, and are
            // recorded under the server's name.
            ExecutionTime time = new ExecutionTime((System.currentTimeMillis() - startTime), -1);
            result.addExecutionTime(getConnector().getServerInfo().getName(), time);
        }
        return result;
    }

    @Override
    public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query)
                    throws TmException {
        // The connection is asserted before any request is built, so a lost connection fails here
        // rather than inside the service.
        _connector.assertConnection();
        LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<TmSearchResult>();
        result.initialize(query.getQueries().size());
        TranslationServiceTmConnectionInfo connectionInfo = _connector.getConnectionInfo();
        TranslationServiceServerInfo serverInfo = (TranslationServiceServerInfo) _connector.getServerInfo();
        Locale sourceLocale = serverInfo.getSourceLocale();
        Locale targetLocale = serverInfo.getTargetLocale();
        String[] strings = new String[query.getQueries().size()];
        int i = 0;
        for (TmSearchQuery q : query.getQueries()) {
            // Text-only connections send the cleaned source, others send the raw source; either
            // way, the result records the raw source below.
            strings[i++] = connectionInfo.isTextOnly() ? q.getCleanSource() : q.getRawSource();
        }

        String[] translations = _connector.getTranslationService().translate(strings, sourceLocale, targetLocale);
        if (translations == null) {
            // A null reply makes the whole method return null instead of a result with empty
            // slots.
            return null;
        }

        // Translations are paired with queries by index, so a count mismatch is fatal. For
        // example, 3 queries and 2 translations throw with both counts in the message.
        if (translations.length != strings.length) {
            throw new TmException(String.format(Messages.getString("TranslationServiceTmSearcher.3"),
                            strings.length, translations.length));
        }

        i = 0;
        for (TmSearchQuery q : query.getQueries()) {
            // A null or empty translation leaves slot i empty, but i still advances so that later
            // translations stay aligned with their queries.
            if (StringUtils.isNotEmpty(translations[i])) {

                TmSearchResult tmRes = new TmSearchResult();
                tmRes.setSource(q.getRawSource());
                tmRes.setTarget(translations[i]);
                tmRes.setTmName(connectionInfo.getName());
                // Every result gets the same fixed creation user and the current time in epoch
                // milliseconds.
                tmRes.setCreationUser("MT!");
                tmRes.setCreationDate((new Date()).getTime());
                tmRes.setIsRemote(true);

                result.get(i).addAll(Arrays.asList(tmRes));
            }
            i++;

        }

        return result;
    }

    @Override
    protected List<List<TmSegmentMatch>> searchInternal(List<TmQuery> tmQueries) throws TmException {
        _connector.assertConnection();
        long startTime = System.currentTimeMillis();
        TranslationServiceTmConnectionInfo connectionInfo = _connector.getConnectionInfo();
        TranslationServiceServerInfo serverInfo = (TranslationServiceServerInfo) _connector.getServerInfo();
        Locale sourceLocale = serverInfo.getSourceLocale();
        Locale targetLocale = serverInfo.getTargetLocale();
        String[] strings = new String[tmQueries.size()];
        int i = 0;
        for (TmQuery tmQuery : tmQueries) {
            // Text-only mode sends the plain text with whitespace, otherwise the full XLIFF
            // content with its markup.
            strings[i++] = connectionInfo.isTextOnly() ? tmQuery.getSegment().getSource().getTextWithWhite()
                            : tmQuery.getSegment().getSource().getXliffContent();
        }
        String[] translations = _connector.getTranslationService().translate(strings, sourceLocale, targetLocale);
        if (translations == null) {
            return null;
        }

        if (translations.length != strings.length) {
            throw new TmException(String.format(Messages.getString("TranslationServiceTmSearcher.3"),
                            strings.length, translations.length));
        }

        List<List<TmSegmentMatch>> results = new ArrayList<List<TmSegmentMatch>>(strings.length);
        ExecutionTime time = null;
        // The metrics flag is read from the first query only, and the time is measured once after
        // the call, so every match in the batch shares the same ExecutionTime.
        if (!tmQueries.isEmpty() && tmQueries.get(0).isProvideMetrics()) {
            time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
        }
        i = 0;
        for (TmQuery tmQuery : tmQueries) {
            List<TmSegmentMatch> segments = new ArrayList<TmSegmentMatch>();

            // Empty or null translations produce no match for that query.
            if (StringUtils.isNotEmpty(translations[i])) {
                segments.add(new MtTmSegmentMatch(tmQuery.getSegment().getSource(), translations[i], sourceLocale,
                                targetLocale, connectionInfo.getName(), connectionInfo.isSecondary(),
                                _connector.getParser(), time, _targetEngine));

            }
            // Added even when empty, so results holds exactly one list per query in query order.
            results.add(segments);
            i++;

        }

        return results;
    }

    @Override
    protected List<TmSegmentMatch> searchInternal(TmQuery tmQuery) throws TmException {
        _connector.assertConnection();
        long startTime = System.currentTimeMillis();
        TranslationServiceTmConnectionInfo connectionInfo = _connector.getConnectionInfo();
        TranslationServiceServerInfo serverInfo = (TranslationServiceServerInfo) _connector.getServerInfo();
        Locale sourceLocale = serverInfo.getSourceLocale();
        Locale targetLocale = serverInfo.getTargetLocale();

        XliffSource segmentSource = tmQuery.getSegment().getSource();
        String textToTranslate = connectionInfo.isTextOnly() ? segmentSource.getTextWithWhite()
                        : segmentSource.getXliffContent();
        // Only a null translation is skipped below; an empty string still becomes a match, unlike
        // in the batch path.
        String translation = _connector.getTranslationService().translate(textToTranslate, sourceLocale,
                        targetLocale);

        // Measured after the translate call, so the time covers setup plus the remote request.
        ExecutionTime time = null;
        if (tmQuery.isProvideMetrics()) {
            time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
        }

        List<TmSegmentMatch> segments = new ArrayList<TmSegmentMatch>();
        if (translation != null) {
            segments.add(new MtTmSegmentMatch(segmentSource, translation, sourceLocale, targetLocale,
                            connectionInfo.getName(), connectionInfo.isSecondary(), _connector.getParser(), time,
                            _targetEngine));
        }
        return segments;
    }
}
