/*
 * Checks one text against a query by matching the query's concordance n-grams over that text and
 * turning the hits into tagged highlight ranges. The factory derives the analyzer field name, case
 * sensitivity and concordance type from the configured locale and tag bits. query() stores the
 * text in the shared ConcordanceContext and builds _query, and match() tokenizes the text into the
 * per-instance in-memory searcher. processInternal scores _query against that single document and
 * feeds matches to the collector, so it relies on query and match having run first.
 */
package org.brarimex.foundation3.solr.highlight;

import com.ibm.icu.util.ULocale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.IMatchPostProcessor;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.concordance.BaseConcordanceScorer;
import org.brarimex.foundation3.solr.concordance.ConcordanceNgramQuery;
import org.brarimex.foundation3.solr.concordance.ConcordanceSimilarity;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceContext;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceType;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorConfiguration;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;
import org.brarimex.foundation3.solr.model.highlight.TagType;
import org.brarimex.foundation3.solr.util.FieldUtils;
import org.brarimex.foundation3.solr.util.ICUHelper;
import org.brarimex.foundation3.solr.util.ReusableComponents;

class ConcordanceMatchPostProcessor extends MatchPostProcessor {

    /**
     * Type bits for the concordance token stream; the factory puts them ahead of the configured
     * locale to form the field name handed to the analyzer.
     */
    private static final long CONCORDANCE_CODE = FieldUtils.tokenStreamsToTypes(TokenStreamType.CONCORDANCE);

    private static final ConcordanceSimilarity SIMULARITY = new ConcordanceSimilarity();

    private static final Log LOG = LogFactory.getLog(ConcordanceMatchPostProcessor.class);

    public static IMatchPostProcessor newInstanceConcordance(MatchPostProcessorConfiguration conf) {
        int tagFilter = conf.getTags();

        // The reusable components are released when the factory returns, so every value taken from
        // their builders is copied into a String first.
        try (ReusableComponents components = ReusableComponents.instance()) {
            String fieldName = components.builder().addTypes(CONCORDANCE_CODE).add(conf.getLocale()).toText();

            ConcordanceContext context = new ConcordanceContext();

            // Matching is case sensitive only when CASE is requested without EXACT; with both
            // tags, or neither, it is case insensitive.
            context.setCaseSensitive(TagType.CASE.is(tagFilter) && !TagType.EXACT.is(tagFilter));
            // The query searches CONTENT, which is the only field name the in-memory reader
            // reports.
            context.setFieldName("CONTENT");

            // The same reusable builder is cleared and reused, and ICUHelper.foldLocale rewrites
            // it in place before it becomes the query locale.
            StringBuilder builder = components.builder().reset().internal();

            builder.append(conf.getLocale().toString());

            ICUHelper.foldLocale(builder);

            context.setLocale(new ULocale(builder.toString()));

            // Derived from the tags. PARTIAL gives DEFAULT. Otherwise WORD gives EXACT, and
            // otherwise PHRASE gives PHRASE; with none of the three the type is null. For example,
            // WORD|CASE is not PARTIAL, so it becomes EXACT and WORD keeps it there.
            ConcordanceType type = ConcordanceType.DEFAULT;

            if (!TagType.PARTIAL.is(tagFilter)) {
                type = ConcordanceType.EXACT;

                if (!TagType.WORD.is(tagFilter)) {
                    type = ConcordanceType.PHRASE;

                    if (!TagType.PHRASE.is(tagFilter)) {
                        type = null;
                    }
                }
            }

            // Even a derived type is dropped unless EXACT or CASE is present, so WORD alone ends
            // as null; a null type makes processInternal do nothing.
            if (!(TagType.EXACT.is(tagFilter) || TagType.CASE.is(tagFilter))) {
                type = null;
            }

            context.setType(type);

            return new ConcordanceMatchPostProcessor(conf, fieldName, context);
        }
    }

    /**
     * Holds the single document built from the last matched text; each instance has its own
     * searcher.
     */
    private final MemoryIndexSearcher _searcher = MemoryIndexSearcher.newInstance(SIMULARITY);

    private final String _fieldName;

    private final ConcordanceContext _queryContext;

    private final HighlightConcordanceMatchInfoCollector _collector = new HighlightConcordanceMatchInfoCollector();

    /**
     * Replaced on every non-null query call and read by processInternal.
     */
    private ConcordanceNgramQuery _query;

    private ConcordanceMatchPostProcessor(MatchPostProcessorConfiguration conf, String fieldName,
            ConcordanceContext queryContext) {
        super(conf);

        _fieldName = fieldName;
        _queryContext = queryContext;
    }

    @Override
    void matchInternal(String text) throws Exception {
        // Analyzes under the locale-derived field name and loads the tokens into the searcher,
        // replacing what match() stored before.
        _searcher.fill(LuceneAnalyzerBuilder.getDefaultAnalyzerInstance().tokenStream(_fieldName, text));
    }

    @Override
    void processInternal(MatchPostProcessorContext context) throws Exception {
        // A null type (see the factory) disables highlighting and scoring, and the context is left
        // unchanged.
        if (_queryContext.getType() != null) {
            IndexSearcher searcher = _searcher.get();

            // The in-memory searcher's top context is cast straight to a leaf, which works because
            // it wraps one leaf reader.
            LeafReaderContext leafContext = (LeafReaderContext) searcher.getTopReaderContext();

            // Scores are requested only when the configuration asks for them.
            Weight weight = searcher.createNormalizedWeight(_query, getConf().isScore());

            if (LOG.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder();

                builder.append("CONCORDANCE:").append('\n');
                builder.append("Match: ").append(getMatch()).append('\n');
                builder.append("Query: ").append(getQuery()).append('\n');
                builder.append("Type: ").append(_queryContext.getType().name()).append('\n');
                builder.append("Case: ").append(_queryContext.isCaseSensitive()).append('\n');
                // Explains document 0, the only document in the in-memory index.
                builder.append(weight.explain(leafContext, 0).toString());

                LOG.debug(builder.toString());
            }

            // The weight comes from a concordance query, so its scorer is cast to the concordance
            // base type to reach the collection hooks.
            BaseConcordanceScorer scorer = (BaseConcordanceScorer) weight.scorer(leafContext);

            // The collector is bound to this call's context and the configured tag filter before
            // it is attached to the scorer.
            _collector.context(context).tags(getConf().getTags());
            scorer.initializeCollection(_collector);

            // Document 0 is the matched text; Integer.MAX_VALUE means the query found nothing
            // there.
            int doc = scorer.iterator().advance(0);

            // The score is written only on a hit with scoring enabled, otherwise the context keeps
            // its previous score.
            if (Integer.MAX_VALUE != doc && getConf().isScore()) {
                float score = scorer.score();

                context.setScore(score);
            }
        }
    }

    @Override
    void queryInternal(String text) throws Exception {
        // Mutates the shared context, so the type and case chosen in the factory stay while only
        // the text changes.
        _queryContext.setText(text);
        _query = ConcordanceNgramQuery.getInstance(_queryContext);
    }
}
