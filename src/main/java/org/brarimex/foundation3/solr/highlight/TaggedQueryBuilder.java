/*
 * Builds a SpanQuery from the analysed query terms for one tag pair. Builders form a singly linked
 * list through next. Each carries its tag bits, a term query builder, an optional query filter
 * applied to terms before building, and an optional match filter that the collector applies to
 * matched leaves. PhraseQueryBuilder needs all terms in order at adjacent positions, while
 * WordQueryBuilder accepts any one of them.
 */
package org.brarimex.foundation3.solr.highlight;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.brarimex.foundation3.solr.model.highlight.PayloadTerm;
import org.brarimex.foundation3.solr.model.highlight.TagType;

abstract class TaggedQueryBuilder {

   static class PhraseQueryBuilder extends TaggedQueryBuilder {

      @Override
      SpanQuery build(List<PayloadTerm> terms, LeafReader reader)
            throws IOException {
         // Zero terms give null, and one term gives a single term query rather than a one-clause
         // near query.
         int size = terms.size();
         if (size == 0) {
            return null;
         } else if (size == 1) {
            PayloadTerm t = terms.get(0);
            PayloadTermFilter queryFilter = getQueryFilter();
            if (queryFilter != null && !queryFilter.check(t)) {
               return null;
            }
            return getBuilder().buildTermQuery(t.getTerm(), reader);
         }

         SpanQuery[] clauses = new SpanQuery[size];
         PayloadTermFilter queryFilter = getQueryFilter();
         for (int i = 0; i < size; i++) {
            PayloadTerm t = terms.get(i);
            // A term failing the query filter drops the whole phrase, not just that term.
            if (queryFilter != null && !queryFilter.check(t)) {
               return null;
            }
            clauses[i] = getBuilder().buildTermQuery(t.getTerm(), reader);
         }
         // Slop 0 with inOrder true requires the clauses at consecutive positions in query order.
         return new SpanNearQuery(clauses, 0, true);
      }
   }

   static class WordQueryBuilder extends TaggedQueryBuilder {

      @Override
      SpanQuery build(List<PayloadTerm> terms, LeafReader reader)
            throws IOException {
         int size = terms.size();
         if (size == 0) {
            return null;
         }

         Set<SpanTermQuery> set = new HashSet<>();
         PayloadTermFilter queryFilter = getQueryFilter();
         // Unlike in the phrase builder, a term failing the filter is only left out; the result is
         // null only when no term survives.
         for (int i = 0; i < size; i++) {
            PayloadTerm t = terms.get(i);
            if (queryFilter == null || queryFilter.check(t)) {
               fillSet(set, getBuilder().buildTermQuery(t.getTerm(), reader));
            }
         }
         // The set removes duplicate term queries: terms a, b, a give two clauses and a
         // SpanOrQuery, while a single survivor is returned unwrapped.
         size = set.size();
         if (size == 0) {
            return null;
         }
         if (size == 1) {
            return set.iterator().next();
         }
         return new SpanOrQuery(set.toArray(new SpanQuery[set.size()]));
      }

      /**
       * Flattens nested or-queries, such as a term builder may return, into plain term queries;
       * any other query type throws IllegalArgumentException.
       */
      void fillSet(Set<SpanTermQuery> set, SpanQuery q) {
         if (q instanceof SpanTermQuery) {
            set.add((SpanTermQuery) q);
         } else if (q instanceof SpanOrQuery) {
            SpanQuery[] clauses = ((SpanOrQuery) q).getClauses();
            for (SpanQuery cause : clauses) {
               fillSet(set, cause);
            }
         } else {
            throw new IllegalArgumentException();
         }
      }

   }

   /**
    * The factories add the phrase, word or substring bit to the given tag's bits; substring reuses
    * the phrase builder.
    */
   static TaggedQueryBuilder newPhrase(TagType tag) {
      TaggedQueryBuilder result = new PhraseQueryBuilder();
      result.setTags(TagType.PHRASE.enable(tag.get()));

      return result;
   }

   static TaggedQueryBuilder newWord(TagType tag) {
      TaggedQueryBuilder result = new WordQueryBuilder();
      result.setTags(TagType.WORD.enable(tag.get()));
      return result;
   }

   static TaggedQueryBuilder newSubstring(TagType tag) {
      TaggedQueryBuilder result = new PhraseQueryBuilder();
      result.setTags(TagType.SUBSTRING.enable(tag.get()));
      return result;
   }

   private int _tags;

   private PayloadTermFilter _queryFilter;

   private PayloadTermFilter _matchFilter;

   private TermQueryBuilder _builder;

   private TaggedQueryBuilder _next;

   TaggedQueryBuilder() {
   }

   abstract SpanQuery build(List<PayloadTerm> terms, LeafReader reader)
         throws IOException;

   TermQueryBuilder getBuilder() {
      return _builder;
   }

   PayloadTermFilter getMatchFilter() {
      return _matchFilter;
   }

   TaggedQueryBuilder getNext() {
      return _next;
   }

   PayloadTermFilter getQueryFilter() {
      return _queryFilter;
   }

   int getTags() {
      return _tags;
   }

   void setBuilder(TermQueryBuilder builder) {
      this._builder = builder;
   }

   void setMatchFilter(PayloadTermFilter matchFilter) {
      this._matchFilter = matchFilter;
   }

   void setNext(TaggedQueryBuilder next) {
      this._next = next;
   }

   void setQueryFilter(PayloadTermFilter queryFilter) {
      this._queryFilter = queryFilter;
   }

   void setTags(int tags) {
      this._tags = tags;
   }
}
