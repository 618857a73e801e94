/*
 * Builds a query parser whose parse step combines four clauses into one LeverageQuery: an exact
 * clause over a configured field and value with context attributes, a fuzzy clause over the query
 * text, a priority-attribute clause and an attribute range clause. The maximum attribute score of
 * the priority clause is passed along as well. Field names come from the local parameters, and
 * each one falls back to the one before it when it is absent. The plugin keeps no state, so every
 * parser it creates is independent.
 */
package org.brarimex.foundation3.solr.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;
import org.brarimex.foundation3.solr.leverage.LeverageAttribute;
import org.brarimex.foundation3.solr.leverage.LeverageAttributePriorityQuery;
import org.brarimex.foundation3.solr.leverage.LeverageAttributeRangeQuery;
import org.brarimex.foundation3.solr.leverage.LeverageConstants;
import org.brarimex.foundation3.solr.leverage.LeverageExactQuery;
import org.brarimex.foundation3.solr.leverage.LeverageFuzzyQuery;
import org.brarimex.foundation3.solr.leverage.LeverageQuery;
import org.brarimex.foundation3.solr.leverage.LeverageRangeAtribute;
import org.brarimex.foundation3.solr.util.LeverageAttributeParser;
import org.brarimex.foundation3.solr.util.StrUtil;

/** The "tuqp" parser: builds a LeverageQuery for the query text from the tuqp.* parameters. */
public class LeverageQueryPlugin extends QParserPlugin {

	@Override
	public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		return new AbstractQParser(qstr, localParams, params, req) {

			@Override
			protected Query parse(String str, String field, SolrParams localParams) throws IOException {
				// Backslash is the escape character, so a query such as a\:b reaches the fuzzy
				// clause as the text a:b.
				String text = StrUtil.unescape(str, '\\');
				// Fallback chain: with neither parameter given, both single and full name the
				// parser's own field; with only the single name given, full takes that name.
				String single = localParams.get(LeverageConstants.SINGLE_FIELD_NAME_PARAM, field);
				String full = localParams.get(LeverageConstants.FULL_FIELD_NAME_PARAM, single);
				// There is no default here, so length may be null, and it reaches both the fuzzy
				// clause and getFieldValueSource unchanged.
				String length = localParams.get(LeverageConstants.LENGTH_FIELD_NAME_PARAM);

				// Only the plain attributes are kept for the context; the range list passed
				// alongside is discarded, so any range attributes parsed here are dropped.
				List<LeverageAttribute> context = new ArrayList<>();
				LeverageAttributeParser.parseLeverageAttributes(localParams, LeverageConstants.CONTEXT_MODE_ATTRIBUTES,
						context, new ArrayList<LeverageRangeAtribute>());
				List<LeverageAttribute> priorities = new ArrayList<>();
				List<LeverageRangeAtribute> ranges = new ArrayList<>();
				LeverageAttributeParser.parseLeverageAttributes(localParams, LeverageConstants.PRIORITY_ATTRIBUTES,
						priorities, ranges);

				Analyzer analyzer = getAnalyzer();
				// The priority query is built once and used twice: as a clause, and as the source
				// of the maximum attribute score given last.
				LeverageAttributePriorityQuery priorityQuery = LeverageAttributePriorityQuery.getInstance(analyzer,
						priorities);
				return LeverageQuery.getInstance(
						LeverageExactQuery.getInstance(analyzer, localParams.get(LeverageConstants.EXACT_FIELD_NAME_PARAM),
								localParams.get(LeverageConstants.EXACT_FIELD_VALUE), context),
						LeverageFuzzyQuery.getInstance(analyzer, text, single, full, length, getFieldValueSource(length)),
						priorityQuery, LeverageAttributeRangeQuery.getInstance(ranges), priorityQuery.getMaxAttributeScore());
			}
		};
	}

	/**
	 * No configuration is read; every setting comes from the request's local parameters.
	 */
	@Override
	public void init(NamedList args) {
	}
}
