/*
 * Shared static rules for fanning work out to connector holders. checkQuery and checkUpdate decide
 * whether a query or an item reaches a given holder. They compare its source and target locales
 * with the server's locales at the provider's read or write acceptance level. A missing locale on
 * either side counts as a match. filterQueries and filterUpdate apply the same tests to whole
 * lists. The postProcess methods then sort, score and trim merged results. Spell-check hits that
 * share a range are merged into one.
 */
package org.brarimex.tm3.commonlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AbstractUpdateRequest;
import org.brarimex.tm3.api.BaseQuery;
import org.brarimex.tm3.api.ConcordanceMatchProvider;
import org.brarimex.tm3.api.IRepositoriesProvider;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.tm3.commonlayer.model.IConnectorHolder;
import org.brarimex.tm3.commonlayer.model.TmConnectorHolder;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.commonlayer.util.TuScoreConsumer;
import org.brarimex.tm3.commonlayer.util.XliffTmSegmentComparator;
import org.brarimex.tm3.commonlayer.util.XliffTmSegmentComparator.Item;

class RepositoriesProviderHelper {

	/**
	 * Update requests are not validated for content. Null accept locales pass through checkSL and
	 * checkTL as accepted.
	 */
	private static boolean check(AbstractUpdateRequest<?> request, ServerInfo info, LocaleAcceptanceLevel slal,
			LocaleAcceptanceLevel tlal) {
		Locale source = request.getSourceAcceptLocale();
		Locale target = request.getTargetAcceptLocale();

		return checkSL(source, info, slal) && checkTL(target, info, tlal);
	}

	/**
	 * Blacklist terms carry a single locale, which is checked only against the server's target
	 * locale using the target write level.
	 */
	private static boolean check(BlacklistTerm term, ServerInfo info, LocaleAcceptanceLevel lal) {
		if (term == null || StringUtils.isEmpty(term.getText()) || ArrayUtils.isEmpty(term.getSuggestions())
				|| term.getLocale() == null) {
			throw new IllegalArgumentException("Invalid blacklist term.");
		}

		return checkTL(term.getLocale(), info, lal);
	}

	/**
	 * All four fields must be present, otherwise the term is rejected with an exception, not with
	 * false.
	 */
	private static boolean check(Term seg, ServerInfo info, LocaleAcceptanceLevel slal, LocaleAcceptanceLevel tlal) {
		if (seg == null || seg.getSourceLocale() == null || StringUtils.isEmpty(seg.getSource())
				|| seg.getTargetLocale() == null || StringUtils.isEmpty(seg.getTarget())) {
			throw new IllegalArgumentException("Invalid segment.");
		}

		return checkSL(seg.getSourceLocale(), info, slal) && checkTL(seg.getTargetLocale(), info, tlal);
	}

	private static boolean check(XliffSegment seg, ServerInfo info, LocaleAcceptanceLevel slal,
			LocaleAcceptanceLevel tlal) {
		if (seg == null || seg.getSource() == null || seg.getSourceLocale() == null
				|| StringUtils.isEmpty(seg.getSource().getXliffContent()) || seg.getTarget() == null
				|| seg.getTargetLocale() == null || StringUtils.isEmpty(seg.getTarget().getXliffContent())) {
			throw new IllegalArgumentException("Invalid segment.");
		}

		return checkSL(seg.getSourceLocale(), info, slal) && checkTL(seg.getTargetLocale(), info, tlal);
	}

	/**
	 * Accepts when the item has no locale or the server declares no source locale. For example, a
	 * query without a source locale matches every server.
	 */
	private static boolean checkSL(Locale loc, ServerInfo info, LocaleAcceptanceLevel lal) {
		return loc == null || info.getSourceLocale() == null || LocaleAcceptanceHelper.check(loc, info.getSourceLocale(), lal);
	}

	private static boolean checkTL(Locale loc, ServerInfo info, LocaleAcceptanceLevel lal) {
		return loc == null || info.getTargetLocale() == null || LocaleAcceptanceHelper.check(loc, info.getTargetLocale(), lal);
	}

	/**
	 * Write acceptance levels are used here, unlike the read levels in checkQuery. Any item type
	 * not listed below is refused with false.
	 */
	@SuppressWarnings("rawtypes")
	private static <T> boolean checkUpdateInternal(T item, IConnectorHolder<?, ?> holder) {
		ServerInfo info = holder.getConnector().getServerInfo();
		IRepositoriesProvider<?> provider = holder.getProvider();
		LocaleAcceptanceLevel tlal = provider.getTargetWriteLocaleAcceptanceLevel();
		LocaleAcceptanceLevel slal = provider.getSourceWriteLocaleAcceptanceLevel();

		if (!holder.isUpdateable() || info == null || item == null) {
			return false;
		}

		if (item instanceof AbstractUpdateRequest) {
			return check((AbstractUpdateRequest) item, info, slal, tlal);
		} else if (item instanceof BlacklistTerm) {
			return check((BlacklistTerm) item, info, tlal);
		} else if (item instanceof XliffSegment) {
			return check((XliffSegment) item, info, slal, tlal);
		} else if (item instanceof Term) {
			return check((Term) item, info, slal, tlal);
		}

		return false;
	}

	/**
	 * Returns a new list in the original order. The input list is left unchanged.
	 */
	private static <T> List<T> filter(List<T> coll, Predicate<T> predicate) {
		return coll.stream().filter(predicate).collect(Collectors.toList());
	}

	/**
	 * Skips any locale test and only requires server info and an updatable holder.
	 */
	static boolean canUpdate(IConnectorHolder<?, ?> holder) {
		return holder.getConnector().getServerInfo() != null && holder.isUpdateable();
	}

	/**
	 * With all=true every connector passes. Otherwise the connector's isMt must equal mt. For
	 * example, mt=false selects only non-MT connectors.
	 */
	static boolean checkMt(boolean mt, boolean all, TmConnectorHolder holder) {
		return all || (mt && holder.getConnector().isMt()) || (!mt && !holder.getConnector().isMt());
	}

	@SuppressWarnings("rawtypes")
	static boolean checkQuery(Object query, IConnectorHolder<?, ?> holder) {
		ServerInfo info = holder.getConnector().getServerInfo();
		IRepositoriesProvider<?> provider = holder.getProvider();
		LocaleAcceptanceLevel tlal = provider.getTargetReadLocaleAcceptanceLevel();
		LocaleAcceptanceLevel slal = provider.getSourceReadLocaleAcceptanceLevel();

		if (info == null || query == null)
			return false;

		Locale sl = null, tl = null;

		if (query instanceof BaseQuery) {
			sl = ((BaseQuery) query).getSourceAcceptLocale();
			tl = ((BaseQuery) query).getTargetAcceptLocale();
		}
		if (query instanceof XliffSegment) {
			sl = ((XliffSegment) query).getSourceLocale();
			tl = ((XliffSegment) query).getTargetLocale();
		}
		if (query instanceof Locale) {
			tl = (Locale) query;
		}

		return checkSL(sl, info, slal) && checkTL(tl, info, tlal);
	}

	/**
	 * Any exception, including the IllegalArgumentException from content validation, comes back as
	 * a TmParseException.
	 */
	static <T> boolean checkUpdate(T item, IConnectorHolder<?, ?> holder) throws TmParseException {
		try {
			return checkUpdateInternal(item, holder);
		} catch (Exception e) {
			throw new TmParseException("Invalid argunemt.", e);
		}
	}

	/**
	 * An explicit TuCompareConfiguration on the provider wins outright. Otherwise a default is
	 * built with CRC preference off and three ordering flags copied from the provider.
	 */
	static XliffTmSegmentComparator createSearchComparator(TmRepositoriesProvider provider) {
		final TuCompareConfiguration compareConfiguration;
		if (provider.getTuCompareConfiguration() != null) {
			compareConfiguration = provider.getTuCompareConfiguration();
		} else {
			compareConfiguration = new TuCompareConfiguration();
			compareConfiguration.setPreferCrc(false);
			compareConfiguration.setNewerMatchesFirst(provider.isNewerMatchesFirst());
			compareConfiguration.setPrivateMatchesFirst(provider.isPrivateMatchesFirst());
			compareConfiguration.setCompareByPriorityFirst(provider.isCompareByPriorityFirst());
		}

		return new XliffTmSegmentComparator(compareConfiguration);

	}

	static <T extends BaseQuery> List<T> filterQueries(List<T> coll, IConnectorHolder<?, ?> holder) {
		ServerInfo info = holder.getConnector().getServerInfo();

		if (coll == null || info == null)
			return Collections.emptyList();

		return filter(coll, x -> checkQuery(x, holder));
	}

	/**
	 * A single invalid item makes filter throw, so the whole batch fails for this holder rather
	 * than that item being skipped.
	 */
	static <T> List<T> filterUpdate(List<T> coll, IConnectorHolder<?, ?> holder) throws TmParseException {
		ServerInfo info = holder.getConnector().getServerInfo();

		if (coll == null || !holder.isUpdateable() || info == null)
			return Collections.emptyList();

		try {
			return filter(coll, x -> checkUpdateInternal(x, holder));
		} catch (Exception e) {
			throw new TmParseException("Invalid argunemt.", e);
		}
	}

	/**
	 * Builds one empty list per query, so that results can be addressed by the query's index.
	 */
	static List<List<XliffTmSegment>> initBatchResult(List<TmQuery> tmQueries) {
		int size = tmQueries.size();
		List<List<XliffTmSegment>> results = new ArrayList<>(size);
		for (int i = 0; i < size; ++i) {
			results.add(new ArrayList<XliffTmSegment>());
		}
		return results;
	}

	/**
	 * The result has one slot per query, but the loop runs over matches.size() and reads queries
	 * by the same index, so matches must not be longer than the query list. The batch-wide
	 * maxResults applies to every query.
	 */
	static LeverageSearchResult<XliffTmSegment> postProcessAllMatches(LeverageSearchResult<XliffTmSegment> matches,
			LeverageBatchQuery<TmQuery> query, TmRepositoriesProvider provider) {
		LeverageSearchResult<XliffTmSegment> result = new LeverageSearchResult<XliffTmSegment>();
		result.initialize(query.getQueries().size());
		if (matches.getExecutionTimes() != null) {
			result.setExecutionTimes(new LinkedHashMap<>(matches.getExecutionTimes()));
		}
		for (int i = 0; i < matches.size(); i++) {
			int size = query.getMaxResults();
			List<XliffTmSegment> results = postProcessMatches(matches.get(i), size, provider, query.getQueries().get(i ));
			result.get(i).addAll(results);
		}
		return result;
	}

	/**
	 * Replaces each entry in place, trimming it to that query's own maxResults. The same list is
	 * returned.
	 */
	static List<List<XliffTmSegment>> postProcessAllMatches(List<List<XliffTmSegment>> matches,
			List<TmQuery> queries, TmRepositoriesProvider provider) {
		for (int i = 0; i < matches.size(); ++i) {
			matches.set(i, postProcessMatches(matches.get(i), queries.get(i).getMaxResults(), provider, queries.get(i)));
		}
		return matches;
	}

	/**
	 * Each match is scored only when a TuCompareConfiguration exists. It is then wrapped with the
	 * query so the comparator can use both. For example, 12 matches with size 10 return the first
	 * 10 after sorting. The trimmed list is a subList view, and an empty input is returned
	 * unchanged.
	 */
	static List<XliffTmSegment> postProcessMatches(List<XliffTmSegment> matches, int size, TmRepositoriesProvider provider, TmQuery query) {
		if (!matches.isEmpty()) {
			if (provider.getTuCompareConfiguration() != null) {
				TuScoreConsumer consumer = new TuScoreConsumer(provider.getTuCompareConfiguration());
				matches.forEach(x -> consumer.accept(x, query));
			}
			XliffTmSegmentComparator comparator = createSearchComparator(provider);
			matches = matches
					.stream()
					.map(match -> new Item(match, query))
					.sorted(comparator)
					.map(Item::getSegment)
					.collect(Collectors.toList());

			if (matches.size() > size) {
				matches = matches.subList(0, size);
			}
		}
		return matches;
	}

	static <T extends ConcordanceMatchProvider> void postProcessPage(Page<T >page, int maxResult, boolean sortByScore)
	{
		List<T> results = page.getResults();

		// An error page or an empty page is left untouched, including its length.
		if(page.getError() != null || CollectionUtils.isEmpty(results))
		{
			return;
		}

		if (sortByScore) {
			// Sorts the page's own list in place, highest score first, with a missing concordance
			// match counted as 0. For example, scores 0.7, none and 0.9 become 0.9, 0.7, none.
			results.sort((seg1, seg2) -> {
				float seg1Score = Objects.nonNull(seg1.getConcordanceMatch()) ? seg1.getConcordanceMatch().getScore() : 0;
				float seg2Score = Objects.nonNull(seg2.getConcordanceMatch()) ? seg2.getConcordanceMatch().getScore(): 0;

				return Float.compare(seg2Score, seg1Score);
			});
		}

		if (results.size() > maxResult) {
			page.setResults(results.subList(0,  maxResult ));
		}
		// Length is reset to the number of results actually kept after trimming.
		page.setLength(page.getResults()
				.size());
	}

	/**
	 * Merges hits whose ranges are equal, keeping each distinct suggestion once in first-seen
	 * order. Null hits and hits without a range are dropped. For example, ["a","b"] and ["b","c"]
	 * on one range become a single hit ["a","b","c"], and a hit with null suggestions still yields
	 * its range with an empty array.
	 */
	static List<SegmentSuggestionHit> postProcessSpellCheckResults(List<SegmentSuggestionHit> hits) {
		Map<Range, Set<String>> ranges = new LinkedHashMap<Range, Set<String>>();
		if (CollectionUtils.isNotEmpty(hits)) {
			for (SegmentSuggestionHit hit : hits) {
				if (hit != null) {
					Range range = hit.getRange();
					String[] suggestions = hit.getSuggestions();
					if (range == null) {
						continue;
					}
					if (ranges.containsKey(range)) {
						Set<String> value = ranges.get(range);
						if (suggestions != null) {
							CollectionUtils.addAll(value, suggestions);
						}
					} else {
						Set<String> value = new LinkedHashSet<String>();
						if (suggestions != null) {
							CollectionUtils.addAll(value, suggestions);
						}
						ranges.put(range, value);
					}
				}
			}
		}
		List<SegmentSuggestionHit> result = new ArrayList<SegmentSuggestionHit>(ranges.size());
		for (Entry<Range, Set<String>> entry : ranges.entrySet()) {
			Set<String> value = entry.getValue();
			result.add(new SegmentSuggestionHit(entry.getKey(), value.toArray(new String[value.size()])));
		}
		return result;
	}
}
