/*
 * Runs translation queries through the library's static translate call, using the language
 * direction the connector fixed at connect time. Single queries and batches each become lists of
 * matches, one list per query in query order, with an empty list where the service gave back no
 * text. leverageBatchInternal wraps the batch path into a search result and can record elapsed
 * time. leverageNew takes its own path for search queries, building plain search results instead
 * of segment matches.
 */
package org.brarimex.tm3.mt.googletranslate;

import com.google.api.translate.Translate;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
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

/**
 * @see AbstractMtTmSearcher
 * @see GoogleTranslateTmConnector
 * 
 */
public class GoogleTranslateTmSearcher extends AbstractMtTmSearcher {

	/**
	 * Constructor
	 * 
	 * @param connector
	 */
	GoogleTranslateTmSearcher(GoogleTranslateTmConnector connector) {
		super(connector);
	}

	/**
	 * @see AbstractMtTmSearcher#leverageBatchInternal(LeverageBatchQuery)
	 */
	@Override
	public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
			throws TmException {
		long startTime = System.currentTimeMillis();

		final LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<TmSegmentMatch>();
		// One slot is prepared per query so that each query's matches land at its own index.
		result.initialize(query.getQueries().size());

		List<List<TmSegmentMatch>> matches = searchInternal(query.getQueries());
		// A null from searchInternal means the service returned no array or one of the wrong
		// length; this is turned into an exception rather than leaving slots empty.
		if (matches == null) {
			throw new TmException("No translations were returned for the batch.", (Throwable) null);
		}

		for (int index = 0; index < query.getQueries().size(); ++index) {
			result.get(index).addAll(matches.get(index));
		}

		if (query.isProvideMetrics()) {
			// Elapsed time covers the whole batch and is filed under the server info's name.
			ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1L);
			result.addExecutionTime(getConnector().getServerInfo().getName(), time);
		}

		return result;
	}

	public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query)
			throws TmException {

		GoogleTranslateTmConnector connector = (GoogleTranslateTmConnector) getConnector();
		GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) connector
				.getConnectionInfo();
		MtLanguageDirection languageDirection = connector.getLanguages();

		LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<TmSearchResult>();
		result.initialize(query.getQueries().size());

		// A lambda cannot change a local int, so an AtomicInteger tracks the slot. It advances
		// only after a successful translation, in the order the query list iterates.
		AtomicInteger index = new AtomicInteger();

		query.getQueries().forEach(x -> {
			String text = x.getCleanSource();
			try {
				// The cleaned source text is translated, while the result stores the raw source, a
				// fixed creation-user marker, the current time and a remote flag.
				String target = Translate.execute(text, languageDirection.getSource(), languageDirection.getTarget());
				TmSearchResult tmRes = new TmSearchResult();
				tmRes.setSource(x.getRawSource());
				tmRes.setTarget(target);
				tmRes.setTmName(connectionInfo.getName());
				tmRes.setCreationUser("MT!");
				tmRes.setCreationDate(new Date().getTime());
				tmRes.setIsRemote(true);

				result.get(index.getAndIncrement()).addAll(Arrays.asList(tmRes));
			} catch (Exception e) {
				// Throwables.propagate rethrows any failure unchecked, which ends the forEach at
				// the first failing query.
				Throwables.propagate(e);
			}

		});

		return result;
	}

	/**
	 * @see AbstractMtTmSearcher#searchInternal(List)
	 */
	@Override
	protected List<List<TmSegmentMatch>> searchInternal(List<TmQuery> tmQueries) throws TmException {
		long startTime = System.currentTimeMillis();

		GoogleTranslateTmConnector connector = (GoogleTranslateTmConnector) getConnector();
		GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) connector
				.getConnectionInfo();
		GoogleTranslateServerInfo serverInfo = (GoogleTranslateServerInfo) connector.getServerInfo();

		Locale sourceLocale = serverInfo.getSourceLocale();
		Locale targetLocale = serverInfo.getTargetLocale();
		MtLanguageDirection languageDirection = connector.getLanguages();

		int size = tmQueries.size();
		int i = 0;

		// Sources are gathered into an array in list order, with whitespace kept, so the library
		// can translate them in one call and position i of the answer belongs to query i.
		String[] sources = new String[size];
		for (TmQuery tmQuery : tmQueries) {
			XliffSegment segment = tmQuery.getSegment();
			sources[i] = segment.getSource().getTextWithWhite();
			i++;
		}

		String[] translations = null;
		try {
			translations = Translate.execute(sources, languageDirection.getSource(), languageDirection.getTarget());
		} catch (Exception e) {
			throw new TmIoException(Messages.getString("GoogleTranslateTmSearcher.3"), e); //$NON-NLS-1$
		}

		List<List<TmSegmentMatch>> results = new ArrayList<List<TmSegmentMatch>>();
		// Example: three queries but two translations gives null here, which leverageBatchInternal
		// reports as an error.
		if (translations == null || translations.length != size) {
			return null;
		}

		ExecutionTime time = null;
		// Only the first query's metrics flag decides, and the one measured time is shared by
		// every match in the batch; an empty batch skips timing.
		if (size > 0 && tmQueries.get(0).isProvideMetrics()) {
			time = new ExecutionTime(System.currentTimeMillis() - startTime, -1L);
		}

		i = 0;
		for (TmQuery tmQuery : tmQueries) {
			List<TmSegmentMatch> segments = new ArrayList<TmSegmentMatch>();
			// An empty or null translation still adds an empty list, keeping later results aligned
			// with their queries.
			if (StringUtils.isNotEmpty(translations[i])) {
				segments.add(new MtTmSegmentMatch(
						tmQuery.getSegment().getSource(),
						translations[i],
						sourceLocale,
						targetLocale,
						connectionInfo.getName(),
						connectionInfo.isSecondary(),
						connector.getParser(),
						time));
			}
			results.add(segments);
			i++;
		}

		return results;
	}

	/**
	 * @see AbstractMtTmSearcher#searchInternal(TmQuery)
	 */
	@Override
	protected List<TmSegmentMatch> searchInternal(TmQuery tmQuery) throws TmException {
		long startTime = System.currentTimeMillis();

		GoogleTranslateTmConnector connector = (GoogleTranslateTmConnector) getConnector();
		GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) connector
				.getConnectionInfo();
		GoogleTranslateServerInfo serverInfo = (GoogleTranslateServerInfo) connector.getServerInfo();

		MtLanguageDirection languageDirection = connector.getLanguages();

		XliffSource source = tmQuery.getSegment().getSource();
		String translation = null;
		try {
			translation = Translate.execute(source.getTextWithWhite(),
					languageDirection.getSource(),
					languageDirection.getTarget());
		} catch (Exception e) {
			throw new TmIoException(Messages.getString("GoogleTranslateTmSearcher.3"), e); //$NON-NLS-1$
		}

		List<TmSegmentMatch> segments = new ArrayList<TmSegmentMatch>();
		// An empty or null translation returns an empty list before timing is taken, so no match
		// is made.
		if (StringUtils.isEmpty(translation)) {
			return segments;
		}

		ExecutionTime time = null;
		if (tmQuery.isProvideMetrics()) {
			time = new ExecutionTime(System.currentTimeMillis() - startTime, -1L);
		}

		segments.add(new MtTmSegmentMatch(
				source,
				translation,
				serverInfo.getSourceLocale(),
				serverInfo.getTargetLocale(),
				connectionInfo.getName(),
				connectionInfo.isSecondary(),
				connector.getParser(),
				time));
		return segments;
	}

}
