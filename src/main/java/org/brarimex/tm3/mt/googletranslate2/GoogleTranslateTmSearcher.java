/*
 * Turns translation-memory queries into machine-translation results using the connector's
 * translator and resolved language direction. Each path encodes placeables in the source, sends it
 * for translation, decodes placeables in the reply and wraps it as a result. leverageBatchInternal
 * delegates to the list form of searchInternal, which sends all sources in one request. The
 * single-query searchInternal and leverageNew send one request per query. Every path reads the
 * connector's translator and languages, so the connector must be connected first.
 */
package org.brarimex.tm3.mt.googletranslate2;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.google.translate.api.v2.core.TranslatorException;
import org.google.translate.api.v2.core.model.Translation;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.impl.AbstractMtTmSearcher;
import org.brarimex.tm3.mt.model.MtTmSegmentMatch;
import org.brarimex.tm3.mt.placeablencoder.GoogleTranslatePlaceableEncoder;

public class GoogleTranslateTmSearcher extends AbstractMtTmSearcher {

	/**
	 * Package-private; instances come from the connector's getSearcher.
	 */
	GoogleTranslateTmSearcher(GoogleTranslateTmConnector connector) {
		super(connector);
	}

	@Override
	public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(
			LeverageBatchQuery<TmQuery> query) throws TmException {
		// The timer covers the whole batch, including the remote request.
		long startTime = System.currentTimeMillis();
		LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<TmSegmentMatch>();
		result.initialize(query.getQueries().size());
		List<List<TmSegmentMatch>> matches = searchInternal(query.getQueries());
		// Null means the reply was missing or had the wrong count. Failing here keeps the index
		// loop below from reading past the returned lists.
		if (matches == null) {
			throw new TmException("No translations were returned for the batch.", (Throwable) null);
		}
		// searchInternal returns one list per query in query order, so slot index pairs with query
		// index.
		for (int index = 0; index < query.getQueries().size(); index++) {
			result.get(index).addAll(matches.get(index));
		}
		if (query.isProvideMetrics()) {
			ExecutionTime time = new ExecutionTime(System.currentTimeMillis()
					- startTime, -1L);
			result.addExecutionTime(getConnector().getServerInfo().getName(),
					time);
		}
		return result;
	}
	
	@Override
	public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query)
			throws TmException {
		LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();
		result.initialize(query.getQueries().size());
		// A lambda cannot update a local int, so an AtomicInteger gives each query the next result
		// slot in iteration order.
		AtomicInteger index = new AtomicInteger();
		GoogleTranslateTmConnector connector = (GoogleTranslateTmConnector) getConnector();
		GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) connector
				.getConnectionInfo();
		MtLanguageDirection languageDirection = connector.getLanguages();
		query.getQueries().forEach(x -> {
			// A new encoder is used per query with the flag set to true, as in the single-query
			// path; the batch path passes false.
			GoogleTranslatePlaceableEncoder encoder = new GoogleTranslatePlaceableEncoder(
					true);
			// Uses the raw source text rather than the segment's XLIFF content used by the
			// searchInternal methods.
			String text = encoder.encodePlaceables(x.getRawSource());
			try {
				Translation translation = connector.getTranslator().translate(
						text, languageDirection.getSource(),
						languageDirection.getTarget());
				String target = translation.getTranslatedText();
				TmSearchResult tmRes = new TmSearchResult();
				tmRes.setSource(x.getRawSource());
				tmRes.setTarget(encoder.decodePlaceables(target));
				tmRes.setTmName(connectionInfo.getName());
				// Each result is marked with the fixed user "MT!", the current time and the remote
				// flag.
				tmRes.setCreationUser("MT!");
				tmRes.setCreationDate(new Date().getTime());
				tmRes.setIsRemote(true);
				// Unlike searchInternal, an empty translated text still produces a result here.
				result.get(index.getAndIncrement()).addAll(Arrays.asList(tmRes));
			} catch (Exception e) {
				// propagate always throws: checked exceptions are wrapped in RuntimeException. The
				// first failure therefore ends the loop, and the partly filled result is never
				// returned.
				Throwables.propagate(e);
			}
		});
		return result;
	}

	@Override
    protected List<List<TmSegmentMatch>> searchInternal(List<TmQuery> tmQueries) throws TmException {
        long startTime = System.currentTimeMillis();
        GoogleTranslateTmConnector connector = (GoogleTranslateTmConnector) getConnector();
        GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) connector.getConnectionInfo();
        GoogleTranslateServerInfo serverInfo = (GoogleTranslateServerInfo) connector.getServerInfo();
        MtLanguageDirection languageDirection = connector.getLanguages();
        int size = tmQueries.size();
        int i = 0;
        String[] sources = new String[size];
        // One encoder instance encodes every source in the batch and decodes every translation.
        GoogleTranslatePlaceableEncoder encoder = new GoogleTranslatePlaceableEncoder(false);
        for (TmQuery tmQuery : tmQueries) {
            sources[i] = encoder.encodePlaceables(tmQuery.getSegment().getSource().getXliffContent());
            i++;
        }
        Translation[] translations;
        try {
            // All sources go out in a single request with the resolved service language codes.
            translations = connector.getTranslator().translate(sources, languageDirection.getSource(),
                    languageDirection.getTarget());
        } catch (URISyntaxException e) {
            throw new TmIoException(Messages.getString("GoogleTranslateTmSearcher.1"), e);
        } catch (IOException e) {
            throw new TmIoException(Messages.getString("GoogleTranslateTmSearcher.2") + e.getMessage(), e);
        } catch (TranslatorException e) {
            throw new TmException(Messages.getString("GoogleTranslateTmSearcher.3") + e.getMessage(), e);
        }
        // The reply must line up one-to-one with the queries. With 3 queries and 2 translations
        // this returns null, which leverageBatchInternal turns into an exception.
        if (translations == null || translations.length != size) {
            return null;
        }
        List<List<TmSegmentMatch>> results = new ArrayList<List<TmSegmentMatch>>();
        ExecutionTime time = null;
        // The metrics flag is read from the first query only, and the same ExecutionTime instance
        // is shared by every match in the batch.
        if (size > 0 && tmQueries.get(0).isProvideMetrics()) {
            time = new ExecutionTime(System.currentTimeMillis() - startTime, -1L);
        }
        i = 0;
        for (TmQuery tmQuery : tmQueries) {
            List<TmSegmentMatch> segments = new ArrayList<TmSegmentMatch>();
            String translation;
            // A null or empty translation leaves an empty list for that query, which keeps the
            // result list aligned with the queries.
            if (translations[i] != null) {
                if (StringUtils.isNotEmpty(translation = translations[i].getTranslatedText())) {
                    segments.add(new MtTmSegmentMatch(tmQuery.getSegment().getSource(), encoder
                            .decodePlaceables(translation), serverInfo.getSourceLocale(), serverInfo.getTargetLocale(),
                            connectionInfo.getName(), connectionInfo.isSecondary(), connector.getParser(), time));
                }
            }
            // Every query adds exactly one list, even an empty one.
            results.add(segments);
            i++;
        }
        return results;
    }

	@Override
	protected List<TmSegmentMatch> searchInternal(TmQuery tmQuery)
			throws TmException {
		long startTime = System.currentTimeMillis();
		GoogleTranslateTmConnector connector = (GoogleTranslateTmConnector) getConnector();
		GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) connector
				.getConnectionInfo();
		GoogleTranslateServerInfo serverInfo = (GoogleTranslateServerInfo) connector
				.getServerInfo();
		MtLanguageDirection languageDirection = connector.getLanguages();
		// The flag is true here, matching leverageNew and differing from the batch path.
		GoogleTranslatePlaceableEncoder encoder = new GoogleTranslatePlaceableEncoder(
				true);
		String text = encoder.encodePlaceables(tmQuery.getSegment().getSource()
				.getXliffContent());
		Translation translation;
		try {
			translation = connector.getTranslator().translate(
					text,languageDirection.getSource(),
					languageDirection.getTarget());
		} catch (URISyntaxException e) {
			throw new TmIoException(Messages
					.getString("GoogleTranslateTmSearcher.1"), e);
		} catch (IOException e) {
			throw new TmIoException(Messages
					.getString("GoogleTranslateTmSearcher.2")
					+ e.getMessage(), e);
		} catch (TranslatorException e) {
			throw new TmException(Messages
					.getString("GoogleTranslateTmSearcher.3")
					+ e.getMessage(), e);
		}
		List<TmSegmentMatch> segments = new ArrayList<TmSegmentMatch>();
		ExecutionTime time = null;
		// The measured time covers encoding and the remote request, but not building the match.
		if (tmQuery.isProvideMetrics()) {
			time = new ExecutionTime(System.currentTimeMillis() - startTime,
					-1L);
		}
		String strTranslation;
		// A null reply or empty text yields an empty list rather than an exception.
		if (translation != null
				&& !StringUtils
						.isEmpty(strTranslation = translation
								.getTranslatedText())) {
			segments.add(new MtTmSegmentMatch(tmQuery.getSegment().getSource(),
					encoder.decodePlaceables(strTranslation), serverInfo
							.getSourceLocale(), serverInfo.getTargetLocale(),
					connectionInfo.getName(), connectionInfo.isSecondary(),
					connector.getParser(), time));
		}
		return segments;
	}
}
