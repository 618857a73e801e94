/*
 * Text field type that indexes with an attribute token stream and queries with a keyword token
 * stream, both built for the ICU root locale. The two analyzers are static, so every field of this
 * type shares the same instances, and no schema arguments change them.
 */
package org.brarimex.foundation3.solr.plugin;

import org.apache.lucene.analysis.Analyzer;
import org.apache.solr.schema.TextField;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;
import org.brarimex.foundation3.solr.util.FieldUtils;
import org.brarimex.foundation3.solr.util.ICUHelper;

public class AttributeFieldType extends TextField {

    private static final Analyzer INDEX_ANALYZER = LuceneAnalyzerBuilder.newWrappedAnalyzer(ICUHelper.root(),
        FieldUtils.tokenStreamsToTypes(TokenStreamType.ATTRIBUTE));

    private static final Analyzer QUERY_ANALYZER = LuceneAnalyzerBuilder.newWrappedAnalyzer(ICUHelper.root(),
        FieldUtils.tokenStreamsToTypes(TokenStreamType.KEYWORD));

    @Override
    public Analyzer getIndexAnalyzer() {
        return INDEX_ANALYZER;
    }

    @Override
    public Analyzer getQueryAnalyzer() {
        return QUERY_ANALYZER;
    }

}
