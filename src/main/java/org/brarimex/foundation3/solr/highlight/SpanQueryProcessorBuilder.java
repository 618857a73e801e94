/*
 * Turns the tag bits of a configuration into a chain of SpanQueryProcessors. Seven static holders
 * each pair a combination of token stream types with the tag types that stream can serve. build
 * intersects the configured tags with each mask. For every valid intersection it prepends a
 * processor whose field name comes from the stream types and locale, then prepends one
 * TaggedQueryBuilder for each pair of set low and high tags. The chain therefore runs in reverse
 * holder order, and build returns null when no holder qualifies.
 */
package org.brarimex.foundation3.solr.highlight;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorConfiguration;
import org.brarimex.foundation3.solr.model.highlight.TagType;
import org.brarimex.foundation3.solr.util.FieldUtils;
import org.brarimex.foundation3.solr.util.ReusableComponents;

class SpanQueryProcessorBuilder {

   /**
    * stream holds the type set from FieldUtils, and mask holds the tag bits this stream can serve.
    */
   static class Holder {

      Long stream;
      int mask;

      Holder mask(TagType... tags) {
         mask = TagType.enable(0, tags);
         return this;
      }

      Holder streams(TokenStreamType... types) {
         stream = FieldUtils.enumToTypes(types);
         return this;
      }
   }

   private static final int SIZE = 7;
   private static final List<Holder> HOLDERS = new ArrayList<>(SIZE);

   static {
      holder().streams(TokenStreamType.STANDARD).mask(TagType.CASE,
            TagType.PHRASE, TagType.WORD);
      holder().streams(TokenStreamType.CHARACTER).mask(TagType.CASE,
            TagType.SUBSTRING);
      holder().streams(TokenStreamType.STANDARD, TokenStreamType.TAGTYPE,
            TokenStreamType.CASEFOLD).mask(TagType.EXACT, TagType.QUERYUP,
                  TagType.MATCHUP, TagType.FUZZY, TagType.PHRASE, TagType.WORD);
      holder().streams(TokenStreamType.CHARACTER, TokenStreamType.TAGTYPE,
            TokenStreamType.CASEFOLD).mask(TagType.EXACT, TagType.QUERYUP,
                  TagType.MATCHUP, TagType.SUBSTRING);
      holder().streams(TokenStreamType.STANDARD, TokenStreamType.CASEFOLD,
            TokenStreamType.FOLD).mask(TagType.FOLDEXACT, TagType.FOLDFUZZY,
                  TagType.PHRASE, TagType.WORD);
      holder().streams(TokenStreamType.STANDARD, TokenStreamType.CASEFOLD,
            TokenStreamType.STEM).mask(TagType.STEM, TagType.PHRASE,
                  TagType.WORD);
      holder().streams(TokenStreamType.STANDARD, TokenStreamType.CASEFOLD,
            TokenStreamType.STEM, TokenStreamType.FOLD).mask(TagType.FOLDSTEM,
                  TagType.PHRASE, TagType.WORD);
      // If a holder is added or removed without changing SIZE, class initialisation fails here.
      Validate.isTrue(SIZE == HOLDERS.size());
   }

   static SpanQueryProcessor buildProcessors(MatchPostProcessorConfiguration conf) {
      // The reusable components are closed once build returns, after the field names have been
      // rendered to text.
      try (ReusableComponents r = ReusableComponents.instance()) {
         return new SpanQueryProcessorBuilder(r, conf).build();
      }
   }

   private static Holder holder() {
      Holder h = new Holder();
      HOLDERS.add(h);
      return h;
   }

   private final int _tags;
   private SpanQueryProcessor _links = null;

   private final ReusableComponents _reuse;

   private final Locale _locale;

   private SpanQueryProcessorBuilder(ReusableComponents comp,
         MatchPostProcessorConfiguration conf) {
      _reuse = comp;
      _tags = conf.getTags();
      _locale = conf.getLocale();
   }

   private SpanQueryProcessor build() {
      int tags;
      for (Holder h : HOLDERS) {
         tags = _tags & h.mask;
         if (isValid(tags)) {
            newProcessor(tags, h.stream);
         }
      }
      return _links;
   }

   private void handleQueries(int tags) {
      TagType[] values = TagType.values();
      int i;
      int j;
      // Each set constant among the first four TagType values is paired with each set later
      // constant, and one builder gets the two bits 1<<i | 1<<j; two low and two high constants
      // set yield four builders.
      for (i = 0; i < 4; i++) {
         if (values[i].is(tags)) {
            for (j = 4; j < values.length; j++) {
               if (values[j].is(tags)) {
                  newQuery(1 << i | 1 << j);
               }
            }
         }
      }
   }

   // valid when at least one of the low four tag bits and one higher bit is set
   private boolean isValid(int tags) {
      // -16 has bits 4 and up set, and ~-16 is 15; tags 0b10010 have bit 4 and bit 1 set, so they
      // pass.
      int mask = -16;
      return (tags & mask) != 0 && (tags & ~mask) != 0;
   }

   private void newProcessor(int tags, Long types) {
      SpanQueryProcessor processor = new SpanQueryProcessor();
      processor.setFieldName(
            _reuse.builder().reset().addTypes(types).add(_locale).toText());
      // Prepending makes the new processor the current _links, which handleQueries and setOpts
      // then modify.
      processor.setNext(_links);
      _links = processor;
      handleQueries(tags);
   }

   private void newQuery(int tags) {
      TaggedQueryBuilder builder = null;
      // The WORD bit picks the any-term builder; every other pair gets the consecutive-phrase
      // builder.
      if (TagType.WORD.is(tags)) {
         builder = new TaggedQueryBuilder.WordQueryBuilder();
      } else {
         builder = new TaggedQueryBuilder.PhraseQueryBuilder();
      }
      builder.setNext(_links.getHead());
      _links.setHead(builder);
      setOpts(tags);
   }

   private void setOpts(final int tags) {
      TaggedQueryBuilder builder = _links.getHead();
      builder.setTags(tags);
      // Fuzzy tags select the fuzzy term query builder. QUERYUP filters query terms by payload
      // before building, and MATCHUP filters each leaf of a match.
      if (TagType.FUZZY.is(tags) || TagType.FOLDFUZZY.is(tags)) {
         builder.setBuilder(TermQueryBuilder.FUZZY_TERM_QUERY_BUILDER);
      } else {
         builder.setBuilder(TermQueryBuilder.DEFAULT_TERM_QUERY_BUILDER);
      }
      if (TagType.QUERYUP.is(tags)) {
         builder.setQueryFilter(PayloadTermFilter.UPPER_PAYLOAD_TERM_FILTER);
      }
      if (TagType.MATCHUP.is(tags)) {
         builder.setMatchFilter(PayloadTermFilter.UPPER_PAYLOAD_TERM_FILTER);
      }
   }
}
