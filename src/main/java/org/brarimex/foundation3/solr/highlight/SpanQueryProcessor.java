/*
 * Runs one group of span queries for a single field name. The query text is analysed into a
 * PayloadTermIndex and the matched text into a MemoryIndexSearcher. process then asks each
 * TaggedQueryBuilder, starting at the head, to build a query from those terms and feed its spans
 * to the collector. setFieldName must come before both fills, and both fills must come before
 * process; processors link to one another through next.
 */
package org.brarimex.foundation3.solr.highlight;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanWeight;
import org.apache.lucene.search.spans.Spans;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;

class SpanQueryProcessor {

   private final MemoryIndexSearcher _searcher;
   private final PayloadTermIndex _terms;
   private String _fieldName;
   private TaggedQueryBuilder _head;
   private SpanQueryProcessor _next;

   public SpanQueryProcessor() {
      _searcher = MemoryIndexSearcher.newInstance();
      _terms = new PayloadTermIndex();
   }

   /**
    * The field name selects the analysis chain of the default analyzer, so the same text can yield
    * different tokens in each processor.
    */
   void fillMatch(String text) throws IOException {
      _searcher.fill(LuceneAnalyzerBuilder.getDefaultAnalyzerInstance()
            .tokenStream(_fieldName, text));
   }

   void fillQuery(String text) throws IOException {
      _terms.fill(LuceneAnalyzerBuilder.getDefaultAnalyzerInstance()
            .tokenStream(_fieldName, text));
   }

   String getFieldName() {
      return _fieldName;
   }

   TaggedQueryBuilder getHead() {
      return _head;
   }

   SpanQueryProcessor getNext() {
      return _next;
   }

   void process(MatchPostProcessorContext context, OffsetSpanCollector collector)
         throws IOException {
      Spans spans;
      IndexSearcher searcher = _searcher.get();
      // The cast holds only while the searcher's top reader context is a leaf.
      LeafReaderContext leafContext =
            (LeafReaderContext) searcher.getTopReaderContext();
      SpanQuery query;
      for (TaggedQueryBuilder builder = _head; builder != null;
            builder = builder.getNext()) {
         query = builder.build(_terms, leafContext.reader());
         // A null query means the builder found no usable terms, or a term failed its query
         // filter, so the builder is skipped.
         if (query != null) {
            SpanWeight weight = query.createWeight(searcher, false);
            // Offsets are requested so that the collector can read start and end character offsets
            // from the postings.
            spans = weight.getSpans(leafContext, SpanWeight.Postings.OFFSETS);

            collector.collect(context, spans, builder.getTags(),
                  builder.getMatchFilter());
         }
      }
   }

   void setFieldName(String fieldName) {
      this._fieldName = fieldName;
   }

   void setHead(TaggedQueryBuilder head) {
      this._head = head;
   }

   void setNext(SpanQueryProcessor next) {
      this._next = next;
   }
}
