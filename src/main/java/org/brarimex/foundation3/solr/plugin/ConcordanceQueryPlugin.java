/*
 * Query parser plugin that builds a concordance n-gram query for each default field, relying on
 * AbstractQParser's multi-field handling. For each field it reads the concordance type and case
 * sensitivity from the merged parameters. It then derives the locale from the field name and the
 * field type's offset, and passes all of these in a context to ConcordanceNgramQuery.
 */
package org.brarimex.foundation3.solr.plugin;

import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;
import org.brarimex.foundation3.solr.concordance.ConcordanceNgramQuery;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceContext;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceType;
import org.brarimex.foundation3.solr.util.FieldUtils;

public class ConcordanceQueryPlugin extends QParserPlugin {

    public static final String NAME = "cqp";

    public static final String TYPE_PARAM = "cqp.t";

    public static final String CASE_SENSITIVE_PARAM = "cqp.cs";

    @Override
    public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
        return new AbstractQParser(qstr, localParams, params, req) {

            @Override
            protected Query parse(String str, String field, SolrParams localParams) throws IOException {
                // The type name is upper-cased in the root locale before valueOf, so "default"
                // matches DEFAULT; an unknown name throws IllegalArgumentException.
                ConcordanceType type = ConcordanceType.valueOf(
                    localParams.get(TYPE_PARAM, ConcordanceType.DEFAULT.toString()).toUpperCase(Locale.ROOT));
                boolean caseSensitive = localParams.getBool(CASE_SENSITIVE_PARAM, false);
                // The field must have a ConcordanceNgramFieldType, or the cast fails; an unknown
                // field makes this lookup return null.
                ConcordanceNgramFieldType ft = (ConcordanceNgramFieldType) this.req.getSchema().getFieldTypeNoEx(field);
                ULocale locale = FieldUtils.extractLocale(field, ft.getOffset());
                ConcordanceContext context = new ConcordanceContext();
                context.setCaseSensitive(caseSensitive);
                context.setFieldName(field);
                context.setType(type);
                context.setText(str);
                context.setLocale(locale);
                return ConcordanceNgramQuery.getInstance(context);
            }

        };
    }

    @Override
    public void init(NamedList args) {
    }

}
