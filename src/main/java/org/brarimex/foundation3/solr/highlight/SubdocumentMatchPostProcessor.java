/*
 * Drives the processor chain from SpanQueryProcessorBuilder through three hooks. queryInternal
 * analyses the query text in every processor, and matchInternal analyses the text to search.
 * processInternal then runs every processor's queries and merges matched ranges into the context.
 * Both fills need to happen before processing, and a null chain makes every hook do nothing.
 */
package org.brarimex.foundation3.solr.highlight;

import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorConfiguration;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;

class SubdocumentMatchPostProcessor extends MatchPostProcessor {

   static SubdocumentMatchPostProcessor newSubdocumentInstance(
         MatchPostProcessorConfiguration conf) {

      return new SubdocumentMatchPostProcessor(conf,
            SpanQueryProcessorBuilder.buildProcessors(conf));
   }

   /**
    * One collector serves all processors; it sets its filter and per-match fields anew on each
    * use, so nothing carries over between processors.
    */
   private final OffsetSpanCollector _collector = new OffsetSpanCollector();

   private final SpanQueryProcessor _head;

   SubdocumentMatchPostProcessor(MatchPostProcessorConfiguration conf,
         SpanQueryProcessor head) {
      super(conf);
      _head = head;
   }

   @Override
   void matchInternal(String text) throws Exception {

      SpanQueryProcessor p = _head;
      while (p != null) {
         p.fillMatch(text);
         p = p.getNext();
      }
   }

   @Override
   void processInternal(MatchPostProcessorContext context) throws Exception {
      SpanQueryProcessor p = _head;
      while (p != null) {
         p.process(context, _collector);
         p = p.getNext();
      }
   }

   @Override
   void queryInternal(String text) throws Exception {
      SpanQueryProcessor p = _head;
      while (p != null) {
         p.fillQuery(text);
         p = p.getNext();
      }
   }
}
