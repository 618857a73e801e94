/*
 * Text field type whose index analyzer is a concordance token stream built from an offset schema
 * argument, and whose similarity is the concordance similarity. getIndexAnalyzer returns null
 * until init has run. The offset, default 1, is also read by the concordance query parser in this
 * package to derive a field's locale.
 */
package org.brarimex.foundation3.solr.plugin;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TextField;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.concordance.ConcordanceSimilarity;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;

public class ConcordanceNgramFieldType extends TextField {

    public static final Integer DEFAULT_OFFSET = 1;

    public static final String OFFSET_ATTRIBUTE = "offset";

    private Analyzer _indexAnalyzer;

    private int _offset;

    @Override
    public Analyzer getIndexAnalyzer() {
        return _indexAnalyzer;
    }

    @Override
    public Similarity getSimilarity() {
        return ConcordanceSimilarity.INSTANCE;
    }

    @Override
    protected void init(IndexSchema schema, Map<String, String> args) {
        // Removed from args so the base TextField init never receives it.
        String arg = args.remove(OFFSET_ATTRIBUTE);

        _offset = arg != null ? Integer.parseInt(arg) : DEFAULT_OFFSET.intValue();

        _indexAnalyzer = LuceneAnalyzerBuilder.newWrappedAnalyzer(_offset, TokenStreamType.CONCORDANCE);

        super.init(schema, args);
    }

    int getOffset() {
        return _offset;
    }

}
