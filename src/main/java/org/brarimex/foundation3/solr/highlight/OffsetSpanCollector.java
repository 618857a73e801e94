/*
 * Turns each span match of a SpanQuery into a character offset range and merges accepted ranges,
 * with their tags, into a match context. collect walks the match positions of the first document.
 * For each match it resets its per-match fields and lets the spans call collectLeaf for every leaf
 * term of that match.
 */
package org.brarimex.foundation3.solr.highlight;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spans.SpanCollector;
import org.apache.lucene.search.spans.Spans;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;
import org.brarimex.foundation3.solr.model.highlight.MatchRange;
import org.brarimex.foundation3.solr.model.highlight.PayloadTerm;

class OffsetSpanCollector implements SpanCollector {

   private int _start = 0;
   private int _end = Integer.MAX_VALUE;
   private MatchRange _range;
   private boolean _pass;
   private PayloadTermFilter _filter;

   public OffsetSpanCollector() {
   }

   @Override
   public void collectLeaf(PostingsEnum postings, int position, Term term)
         throws IOException {
      // The start offset comes from the leaf at the first match position and the end offset from
      // the leaf at the last one; a span over positions 3 to 5 (endPosition 6) uses the leaves at
      // 3 and 5.
      if (position == _start) {
         _range.setStart(postings.startOffset());
      }
      if (position == _end) {
         _range.setEnd(postings.endOffset());
      }
      // A single leaf whose term and payload fail the filter rejects the whole match.
      if (_filter != null && _pass
            && !_filter.check(new PayloadTerm(term, postings.getPayload()))) {
         _pass = false;
      }
   }

   @Override
   public void reset() {
   }

   void collect(MatchPostProcessorContext context, Spans spans, int tags,
         PayloadTermFilter filter) throws IOException {
      _filter = filter;
      if (spans == null) {
         return;
      }
      // Integer.MAX_VALUE is the no-more-docs value, so the spans match nothing.
      if (spans.advance(0) == Integer.MAX_VALUE) {
         return;
      }

      while ((_start = spans.nextStartPosition()) != Integer.MAX_VALUE) {
         _end = spans.endPosition() - 1;
         _range = new MatchRange(-1, -1);
         _pass = true;
         spans.collect(this);
         // An offset still at -1 means no leaf sat at that position, and the match is dropped.
         if (_range.getStart() >= 0 && _range.getEnd() >= 0 && _pass) {
            context.merge(_range, tags);
         }
      }
   }
}
