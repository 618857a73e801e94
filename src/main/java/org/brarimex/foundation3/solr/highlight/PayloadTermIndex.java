/*
 * Analyses query text into an ordered list of terms, each paired with a deep copy of its payload;
 * every fill replaces the previous contents. Position increments are not read, so tokens stacked
 * at one position appear as consecutive entries.
 */
package org.brarimex.foundation3.solr.highlight;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.brarimex.foundation3.solr.model.highlight.PayloadTerm;

class PayloadTermIndex extends LinkedList<PayloadTerm> {

   void fill(TokenStream tokenStream) throws IOException {
      // The stream is closed when fill returns or throws.
      try (TokenStream stream = tokenStream) {
         clear();
         TermToBytesRefAttribute termAtt =
               stream.getAttribute(TermToBytesRefAttribute.class);
         PayloadAttribute payloadAtt =
               stream.getAttribute(PayloadAttribute.class);

         stream.reset();

         while (stream.incrementToken()) {
            // Term bytes and payloads are deep-copied because the attribute reuses its buffer for
            // the next token.
            final BytesRef term = termAtt.getBytesRef();
            BytesRef payload = null;
            if (payloadAtt != null) {
               payload = payloadAtt.getPayload();
               if (payload != null) {
                  payload = BytesRef.deepCopyOf(payload);
               }
            }
            Term t = new Term("CONTENT",
                  BytesRef.deepCopyOf(term));
            this.add(new PayloadTerm(t, payload));
         }
         stream.end();
      }
   }
}
