/*
 * Turns a Term into a SpanQuery for one leaf reader. One shared strategy builds an exact span term
 * query and ignores the reader. The other builds a fuzzy-expanding wrapped query and rewrites it
 * against the reader.
 */
package org.brarimex.foundation3.solr.highlight;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.brarimex.foundation3.solr.subdocument.FuzzyExpandingTermQuery;

abstract class TermQueryBuilder {
    static final TermQueryBuilder DEFAULT_TERM_QUERY_BUILDER = new TermQueryBuilder() {
        @Override
        SpanQuery buildTermQuery(Term term, LeafReader reader) throws IOException {
            return new SpanTermQuery(term);
        }
    };
    static final TermQueryBuilder FUZZY_TERM_QUERY_BUILDER = new TermQueryBuilder() {
        @Override
        SpanQuery buildTermQuery(Term term, LeafReader reader) throws IOException {
            FuzzyExpandingTermQuery.FuzzyExpandingTermSpanWrappedQuery query = new FuzzyExpandingTermQuery.FuzzyExpandingTermSpanWrappedQuery(term);

            // The rewrite is resolved against this reader, so the result belongs to this segment.
            // The cast requires the rewrite to produce a SpanQuery.
            return (SpanQuery) query.rewrite(reader);
        }
    };

    abstract SpanQuery buildTermQuery(Term term, LeafReader reader) throws IOException;
}
