/*
 * Turns concordance scorer callbacks into tagged highlight ranges merged into a
 * MatchPostProcessorContext. Each of the three callbacks (phrase, single, sloppy) reads match
 * infos from the word n-gram sub-scorers and sets tag bits from each info's mask. It then hands
 * the offsets to collectInternal, which keeps a range only if it still has a range tag and an
 * EXACT or CASE tag after the configured filter is applied. context() and tags() must be set
 * before the scorer starts collecting.
 */
package org.brarimex.foundation3.solr.highlight;

import org.brarimex.foundation3.solr.concordance.BaseConcordanceMatchInfoCollector;
import org.brarimex.foundation3.solr.concordance.BaseConcordanceScorer;
import org.brarimex.foundation3.solr.concordance.WordNgramScorer;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceMatchInfo;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;
import org.brarimex.foundation3.solr.model.highlight.MatchRange;
import org.brarimex.foundation3.solr.model.highlight.TagType;

class HighlightConcordanceMatchInfoCollector extends BaseConcordanceMatchInfoCollector {

    /**
     * A kept range needs at least one of these after filtering.
     */
    private static final int RANGE_TYPE_FILTER = TagType.newTags(TagType.PHRASE, TagType.WORD, TagType.PARTIAL);

    /**
     * A kept range also needs at least one of these after filtering.
     */
    private static final int EXACT_OR_CASE_FILTER = TagType.newTags(TagType.EXACT, TagType.CASE);

    private MatchPostProcessorContext _context;

    private int _filterTags;

    @Override
    protected void phrase(BaseConcordanceScorer scorer) {
        // Builds one range from the first sub-scorer's start to the last one's end. The masks of
        // all words are OR-ed, so CASE is added only if no word has a bit under 0xF0. For example,
        // masks 0x01 and 0x10 give 0x11; 0x11 & 0xF0 is 0x10, so the tags are EXACT|PHRASE without
        // CASE.
        int mask = 0;
        WordNgramScorer[] subScorers = scorer.subScorers();
        int start = subScorers[0].getInfo().getStartOffset();
        int end = subScorers[subScorers.length - 1].getInfo().getEndOffset();

        for (int i = 0; i < subScorers.length; i++) {
            ConcordanceMatchInfo info = subScorers[i].getInfo();

            mask |= info.getMask();
        }

        int tags = TagType.EXACT.enable(0);

        tags = (0xF0 & mask) == 0 ? TagType.CASE.enable(tags) : tags;
        tags = TagType.PHRASE.enable(tags);

        collectInternal(start, end, tags);
    }

    @Override
    protected void single(BaseConcordanceScorer scorer) {
        // Only the first sub-scorer is read; each of its infos becomes its own range.
        WordNgramScorer subScorer = scorer.subScorers()[0];

        for (int i = 0; i < subScorer.getInfoCount(); i++) {
            ConcordanceMatchInfo info = subScorer.getInfos()[i];
            int mask = info.getMask();
            int tags = TagType.EXACT.enable(0);

            tags = (0xF0 & mask) == 0 ? TagType.CASE.enable(tags) : tags;

            // Zero low two mask bits mark a WORD match, which also gets PHRASE when the filter
            // asks for it; any set bit makes it PARTIAL instead.
            if ((0x03 & mask) == 0) {
                tags = TagType.PHRASE.is(_filterTags) ? TagType.PHRASE.enable(tags) : tags;
                tags = TagType.WORD.enable(tags);
            } else {
                tags = TagType.PARTIAL.enable(tags);
            }

            collectInternal(info.getStartOffset(), info.getEndOffset(), tags);
        }
    }

    @Override
    protected void sloppy(BaseConcordanceScorer scorer) {
        WordNgramScorer[] subScorers = scorer.subScorers();

        // With PHRASE requested, each sub-scorer's info index is reset in order until one sits on
        // a different document than the scorer. Only if all match is the scorer's phrase validity
        // checked.
        if (TagType.PHRASE.is(_filterTags)) {
            boolean flag = true;
            int docID = scorer.docID();

            for (WordNgramScorer subScorer : subScorers) {
                if (subScorer.docID() != docID) {
                    flag = false;

                    break;
                } else {
                    subScorer.resetInfoIndex();
                }
            }

            if (flag) {
                flag = scorer.isValidPhraseMatch();
            }
        }

        // Every info of every sub-scorer is collected separately as WORD or PARTIAL, never as
        // PHRASE.
        for (WordNgramScorer subScorer : subScorers) {
            for (int i = 0; i < subScorer.getInfoCount(); i++) {
                ConcordanceMatchInfo info = subScorer.getInfos()[i];
                int mask = info.getMask();
                int tags = TagType.EXACT.enable(0);

                tags = (0xF0 & mask) == 0 ? TagType.CASE.enable(tags) : tags;

                if ((0x03 & mask) == 0) {
                    tags = TagType.WORD.enable(tags);
                } else {
                    tags = TagType.PARTIAL.enable(tags);
                }

                collectInternal(info.getStartOffset(), info.getEndOffset(), tags);
            }
        }
    }

    void collectInternal(int start, int end, int tags) {
        // Tags are first cut down to the configured ones. For example, filter WORD|CASE with
        // EXACT|WORD leaves only WORD and the range is dropped, while EXACT|CASE|WORD leaves
        // CASE|WORD and is kept.
        tags = tags & _filterTags;

        if ((RANGE_TYPE_FILTER & tags) == 0 || (EXACT_OR_CASE_FILTER & tags) == 0) {
            return;
        }

        MatchRange range = new MatchRange(start, end);

        // Merging lets the context combine tags for ranges collected more than once.
        _context.merge(range, tags);
    }

    /**
     * Fluent setter, chained with tags() before the scorer is started.
     */
    HighlightConcordanceMatchInfoCollector context(MatchPostProcessorContext context) {
        _context = context;

        return this;
    }

    /**
     * The filter is the raw tag bits from the post-processor configuration.
     */
    HighlightConcordanceMatchInfoCollector tags(int tags) {
        _filterTags = tags;

        return this;
    }
}
