/*
 * Base query parser that runs a query string over one or more default fields and leaves the query
 * for a single field to subclasses. The df value is split on commas and whitespace, and the
 * abstract parse is called once for each field. Several field queries are combined into a
 * DisjunctionMaxQuery. When a pf parameter is present, the result becomes a block join that maps
 * matching child documents to parents selected by the pf query.
 */
package org.brarimex.foundation3.solr.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.join.QueryBitSetProducer;
import org.apache.lucene.search.join.ScoreMode;
import org.apache.lucene.search.join.ToParentBlockJoinQuery;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SyntaxError;

abstract class AbstractQParser extends QParser {

    private static final String REGEX = "[,\\s]+";

    AbstractQParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
        super(qstr, localParams, params, req);
    }

    @Override
    public Query parse() throws SyntaxError {
        String str = getString();
        // An empty or null query string yields no query at all, not a match-all query.
        if (StringUtils.isEmpty(str)) {
            return null;
        }

        SolrParams params = SolrParams.wrapDefaults(getLocalParams(), getParams());

        String df = params.get(CommonParams.DF);
        if (null == df) {
            df = getReq().getSchema().getDefaultSearchFieldName();
        }

        if (null == df) {
            throw new SyntaxError("No df parameter given and the schema defines no default search field");
        }

        // Example: df "title, body" splits into [title, body], while a df made only of commas and
        // spaces splits into an empty array, so no query is built.
        String[] fields = df.split(REGEX);
        if (ArrayUtils.isEmpty(fields)) {
            return null;
        }

        Query result = null;
        if (fields.length == 1) {
            try {
                result = parse(str, fields[0], params);
            } catch (IOException ex) {
                throw new SyntaxError(ex);
            }
        } else {
            Collection<Query> disjuncts = new ArrayList<>(fields.length);
            for (int i = 0; i < fields.length; i++) {
                try {
                    Query q = parse(str, fields[i], params);
                    // If any one field yields null, the whole result is null rather than a
                    // disjunction of the remaining fields.
                    if (null == q) {
                        return null;
                    }
                    disjuncts.add(q);
                } catch (IOException ex) {
                    throw new SyntaxError(ex);
                }
            }
            // With tie-breaker 0.01, a document scores its best field's score plus one hundredth
            // of the other matching fields' scores.
            result = new DisjunctionMaxQuery(disjuncts, 0.01f);
        }

        String pf = params.get("pf");
        if (StringUtils.isEmpty(pf)) {
            return result;
        }

        return createParentBlockJoin(result, pf);
    }

    private Query createParentBlockJoin(Query query, String childFilter) throws SyntaxError {
        // Parses the pf text with the request's default query parser and uses that query as the
        // parents filter; ScoreMode.Max gives each parent the score of its best-matching child.
        QParser parser = subQuery(childFilter, null);
        Query q = parser.getQuery();
        return new ToParentBlockJoinQuery(query, new QueryBitSetProducer(q), ScoreMode.Max);
    }

    protected Analyzer getAnalyzer() {
        IndexSchema schema = req.getSchema();
        return schema.getQueryAnalyzer();
    }

    protected ValueSource getFieldValueSource(String field) {
        IndexSchema schema = req.getSchema();
        SchemaField f = schema.getField(field);
        return f.getType().getValueSource(f, this);
    }

    protected abstract Query parse(String str, String field, SolrParams localParams) throws IOException;

}
