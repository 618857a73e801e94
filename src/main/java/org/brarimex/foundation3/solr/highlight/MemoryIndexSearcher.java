/*
 * Builds a one-document, in-memory Lucene searcher over analysed text so that span queries can run
 * against it. The TermNodeIndex and the constant norm holder are created once and passed to
 * MemoryIndexReader. Each call to fill re-analyses new text into those same objects: it clears the
 * term index, recomputes the norm, and returns this so a call to get() can follow. The searcher's
 * queries see terms only after a fill.
 */
package org.brarimex.foundation3.solr.highlight;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.BytesRef;

class MemoryIndexSearcher {

   /**
    * Norm source that reports the same value, num, for every document ID; fill overwrites num
    * after each analysis.
    */
   static class ConstantNumericDocValues extends NumericDocValues {

      long num;

      public ConstantNumericDocValues() {
      }

      @Override
      public long get(int docID) {
         return num;
      }
   }

   static MemoryIndexSearcher newInstance() {
      return newInstance(null);
   }

   /**
    * A null similarity falls back to the IndexSearcher default, which fill then also uses to
    * compute norms.
    */
   static MemoryIndexSearcher newInstance(Similarity sim) {
      if (sim == null) {
         sim = IndexSearcher.getDefaultSimilarity();
      }

      return new MemoryIndexSearcher(sim);
   }

   private TermNodeIndex _nodes;
   private ConstantNumericDocValues _norms;
   private IndexSearcher _searcher;

   MemoryIndexSearcher(Similarity sim) {
      _nodes = new TermNodeIndex();
      _norms = new ConstantNumericDocValues();
      _searcher = new IndexSearcher(new MemoryIndexReader(_nodes, _norms));
      _searcher.setSimilarity(sim);
   }

   MemoryIndexSearcher fill(TokenStream tokenStream) throws IOException {
      // try-with-resources closes the passed stream on return or on exception, so a given stream
      // can be filled only once.
      try (TokenStream stream = tokenStream) {
         // Clearing only drops the size, so term nodes from earlier text are reused rather than
         // reallocated.
         _nodes.reset();
         TermToBytesRefAttribute termAtt =
               stream.getAttribute(TermToBytesRefAttribute.class);
         PositionIncrementAttribute posAtt =
               stream.addAttribute(PositionIncrementAttribute.class);
         OffsetAttribute offAtt = stream.addAttribute(OffsetAttribute.class);
         PayloadAttribute payloadAtt =
               stream.getAttribute(PayloadAttribute.class);

         stream.reset();
         // Starting at -1 puts the first token, with increment 1, at position 0; increments 1,1,0
         // give positions 0,1,1, length 3 and numOverlap 1.
         int position = -1;
         int length = 0;
         int numOverlap = 0;

         while (stream.incrementToken()) {
            int inc = posAtt.getPositionIncrement();
            position += inc;
            length++;
            if (inc == 0) {
               numOverlap++;
            }

            final BytesRef term = termAtt.getBytesRef();
            BytesRef payload = null;
            if (payloadAtt != null) {
               payload = payloadAtt.getPayload();
               if (payload != null) {
                  // The attribute's bytes are reused for the next token, so both payload and term
                  // are deep-copied before they are stored.
                  payload = BytesRef.deepCopyOf(payload);
               }
            }
            _nodes.add(BytesRef.deepCopyOf(term), position, offAtt.startOffset(),
                  offAtt.endOffset(), payload);
         }
         stream.end();

         // fill norms

         FieldInvertState invertState = new FieldInvertState(
               "CONTENT", position, length, numOverlap, 0, 1.0f);
         // The norm is derived from this text's token count and overlaps, then served for every
         // document by the constant doc values.
         _norms.num = _searcher.getSimilarity(true).computeNorm(invertState);

         return this;
      }
   }

   IndexSearcher get() {
      return _searcher;
   }
}
