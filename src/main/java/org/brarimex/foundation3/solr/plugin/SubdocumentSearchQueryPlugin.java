/*
 * Registers a parser that turns the unescaped query text into a SubdocumentQuery over the parser's
 * field, using the parser's analyzer. Expansion is read per request from the local parameters.
 */
package org.brarimex.foundation3.solr.plugin;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;
import org.brarimex.foundation3.solr.subdocument.SubdocumentQuery;
import org.brarimex.foundation3.solr.util.StrUtil;

/** Parser of sub-document queries; with sdq.e=true, query terms also match longer terms they start. */
public class SubdocumentSearchQueryPlugin extends QParserPlugin {

	/**
	 * The name under which this parser is looked up.
	 */
	public static final String NAME = "sdq";

	/**
	 * Read with getBool, so the value false applies when the parameter is absent.
	 */
	public static final String EXPAND_PARAM = "sdq.e";

	@Override
	public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		return new AbstractQParser(qstr, localParams, params, req) {

			@Override
			protected Query parse(String str, String field, SolrParams localParams) throws IOException {
				// Backslash escapes are removed before analysis, so \- reaches the analyzer as a
				// plain hyphen.
				return SubdocumentQuery.getInstance(field, StrUtil.unescape(str, '\\'), getAnalyzer(),
						localParams.getBool(EXPAND_PARAM, false));
			}
		};
	}

	@Override
	public void init(NamedList args) {
	}
}
