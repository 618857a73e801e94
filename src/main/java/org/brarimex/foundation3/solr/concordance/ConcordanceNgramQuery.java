/*
 * Turns a concordance text into one word-level subquery per non-whitespace token, then combines
 * their scorers per segment. getInstance splits the text with a locale word breaker and marks each
 * token by whether whitespace or a text edge lies before and after it. It also feeds every token
 * to every subquery's repeat tally. The weight gives each sub scorer a mask and a cumulative
 * offset, then picks the single, phrase or sloppy scorer. All scoring is delegated to the
 * calculator those scorers hold.
 */
package org.brarimex.foundation3.solr.concordance;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceContext;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceType;
import org.brarimex.foundation3.solr.util.ComponentCache;

public class ConcordanceNgramQuery extends Query {
    private static final String WHITESPACE = " ";

    /**
     * @param context
     *            The concordance context
     * @return A new ConcordanceNgramQuery, or null if no query should be done
     */
    public static ConcordanceNgramQuery getInstance(ConcordanceContext context) {
        // A null result tells the caller to run no concordance query at all. This happens for a
        // missing context, empty text, or text that yields no word tokens.
        if ((context == null) || StringUtils.isEmpty(context.getText())) {
            return null;
        }

        String text = context.getText();
        List<WordNgramQuery> sub = new LinkedList<WordNgramQuery>();
        // Create the iterator and break up the text per the locale of the text
        BreakIterator breaker = ComponentCache.getWordBreakIterator(context.getLocale());
        breaker.setText(text);
        int start = breaker.first();
        int end = breaker.next();
        List<String> tokens = new ArrayList<String>();
        // Each span between break positions becomes a token. Any span holding a whitespace code
        // point collapses to one space marker, so the checks below compare against that marker
        // only.
        while (end != BreakIterator.DONE) {
            String token = text.substring(start, end);
            if (isWhitespace(token)) {
                tokens.add(WHITESPACE);
            } else {
                tokens.add(token);
            }
            start = end;
            end = breaker.next();
        }
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (!WHITESPACE.equals(token)) {

                boolean skipStart = false;
                boolean skipEnd = false;
                // For example, if the breaker yields "red", " ", "car", "." then "red" skips both
                // ends, "car" skips only its start, and "." skips only its end.
                if ((i - 1 < 0) || tokens.get(i - 1).equals(WHITESPACE)) {
                    skipStart = true;
                }
                if (((i + 1) >= tokens.size()) || tokens.get(i + 1).equals(WHITESPACE)) {
                    skipEnd = true;
                }
                WordNgramQuery query = WordNgramQuery.getInstance(context, token, skipStart, skipEnd);
                sub.add(query);
            }
        }
        if (sub.isEmpty()) {
            return null;
        }
        // Tally up the repeats of every token for each subquery
        for (int i = 0; i < tokens.size(); i++) {
            // The tally runs over all tokens, space markers included. It calls every subquery once
            // per token, so three tokens and two subqueries give six calls.
            for (WordNgramQuery q : sub) {
                q.incrementRepeat(tokens.get(i));
            }
        }
        return new ConcordanceNgramQuery(sub, context);
    }

    private static boolean isWhitespace(String text) {
        // Steps by code point, so a supplementary character is tested as a whole. A token counts
        // as whitespace if any of its code points is whitespace; an empty string returns false.
        for (int i = 0; i < text.length(); i += UCharacter.charCount(UCharacter.codePointAt(text, i))) {
            int codePoint = UCharacter.codePointAt(text, i);
            if (UCharacter.isWhitespace(codePoint)) {
                return true;
            }
        }
        return false;
    }

    private final List<WordNgramQuery> _subQueries;

    private final ConcordanceContext _context;

    /**
     * Assumes that the subQueries are in the correct order for the concordance order
     * 
     * @param subQueries
     *            the sub stream to build the concordance against
     * @param context
     *            The concordance context
     */
    public ConcordanceNgramQuery(List<WordNgramQuery> subQueries, ConcordanceContext context) {
        _subQueries = subQueries;
        _context = context;
    }

    /**
     * Subqueries are cloned one by one, while the context object is shared with the copy.
     */
    @Override
    public ConcordanceNgramQuery clone() {
        List<WordNgramQuery> sub = new ArrayList<WordNgramQuery>(_subQueries.size());
        for (WordNgramQuery q : _subQueries) {
            sub.add(q.clone());
        }
        return new ConcordanceNgramQuery(sub, _context);
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, final boolean needsScores) throws IOException {
        // One child weight per subquery, in the same order. The anonymous weight below captures
        // this list and needsScores, and both explain and scorer index it in parallel with the
        // subqueries.
        final List<Weight> weights = new ArrayList<Weight>(_subQueries.size());
        for (WordNgramQuery subQuery : _subQueries) {
            weights.add(subQuery.createWeight(searcher, needsScores));
        }

        return new Weight(this) {

            @Override
            public Explanation explain(LeafReaderContext context, int doc) throws IOException {
                // A fresh scorer is built for the segment. With no scores needed, the calculator
                // has no norm values to explain, so that case returns a non-match early.
                BaseConcordanceScorer scorer = (BaseConcordanceScorer) scorer(context);
                if ((scorer == null) || !needsScores) {
                    return Explanation.noMatch("None");
                }
                // The document matches only if advancing lands exactly on doc. The score is read
                // first, at whatever document the iterator reached.
                int newDoc = scorer.iterator().advance(doc);
                float score = scorer.score();
                if (newDoc == doc) {
                    float sum = 0.0f;
                    List<Explanation> sumList = new ArrayList<Explanation>(weights.size());

                    for (Weight w : weights) {
                        Explanation e = w.explain(context, doc);
                        if (e.isMatch()) {
                            sumList.add(e);
                            float value = e.getValue();
                            sum += value;
                        }
                    }
                    Explanation sumExpl = Explanation.match(sum, "WordScores, sum of:", sumList);
                    // Safe to read here only because needsScores is true, which means the scoring
                    // calculator was created and its norms were loaded in scorer.
                    long len = (scorer.calculator().getNormValues()).get(doc);

                    // Length norm explanation needs to show what we used to
                    // scale the total.
                    Explanation lengthExpl = Explanation.match(ConcordanceNgramCalculator.lengthNorm(len),
                            "LengthNorm[" + len + "]");
                    // The explanation's shape follows the scorer chosen in scorer(): the word sum
                    // and the length norm, plus the phrase multiplier, or the sloppy multiplier
                    // and coord.
                    if (scorer instanceof ConcordanceSingleScorer) {
                        return Explanation.match(score, "ConcordanceSingle, product of:", sumExpl, lengthExpl);
                    } else if (scorer instanceof ConcordancePhraseScorer) {
                        // phrase multiplier should always be 1 or greater
                        Explanation phraseExpl = Explanation.match(((ConcordancePhraseScorer) scorer).calculator()
                                .getMultiplier(),
                                "PhraseMultiplierSqrt");
                        return Explanation.match(score, "ConcordanceConjuction, product of:", sumExpl, phraseExpl,
                                lengthExpl);
                    } else {
                        Explanation sloppyExpl = Explanation.match(((ConcordanceSloppyScorer) scorer).calculator()
                                .getMultiplier(),
                                "SloppyMultiplierSqrt");
                        Explanation coord = Explanation
                                .match(((ConcordanceSloppyScorer) scorer).calculator().getCoord(), "Coord");
                        return Explanation.match(score, "ConcordanceDisjunction, product of:", sumExpl, sloppyExpl,
                                coord, lengthExpl);
                    }
                }
                return Explanation.noMatch("None");
            }

            @Override
            public void extractTerms(Set<Term> terms) {
                for (Weight w : weights) {
                    w.extractTerms(terms);
                }
            }

            @Override
            public float getValueForNormalization() throws IOException {
                // Returning 1 and ignoring normalize means query-level normalization and boosts
                // never change these scores.
                return 1;
            }

            @Override
            public void normalize(float norm, float topLevelBoost) {
                // Not used
            }

            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                WordNgramScorer[] scorers = new WordNgramScorer[weights.size()];
                int offset = 0;
                ConcordanceType type = _context.getType();
                for (int i = 0; i < weights.size(); i++) {
                    WordNgramScorer scorer = (WordNgramScorer) weights.get(i).scorer(context);
                    // Give each sub scorer its mask and its offset within the concordance
                    scorers[i] = scorer;
                    // Example: a case-sensitive PHRASE of three words gives masks 0xf7, 0xff and
                    // 0xfb. With DEFAULT and case-insensitive matching the mask is 0.
                    int mask = 0;
                    if (_context.isCaseSensitive()) {
                        mask |= 0xf0;
                    }
                    if (type != ConcordanceType.DEFAULT) {
                        mask |= 0b0011;
                    }
                    if (type == ConcordanceType.PHRASE) {
                        if (i != 0) {
                            // If it's not the first word
                            mask |= (1 << 3);
                        }
                        if (i != (weights.size() - 1)) {
                            // If it isn't the last word
                            mask |= (1 << 2);
                        }
                    }
                    scorer.setMask(mask);
                    scorer.setOffset(offset);
                    // Offsets add up across words. If the first two words have position lengths 2
                    // and 3, the offsets are 0, 129 and 259.
                    offset += 127 + scorer.getWordPositionLength();
                }
                BaseConcordanceScorer result = null;
                // One word always gets the single scorer whatever the type. Several words get the
                // phrase scorer only for PHRASE, and the sloppy scorer otherwise.
                if (scorers.length == 1) {
                    result = new ConcordanceSingleScorer(this, needsScores, scorers);
                } else if (type == ConcordanceType.PHRASE) {
                    result = new ConcordancePhraseScorer(this, needsScores, scorers);
                } else {
                    result = new ConcordanceSloppyScorer(this, needsScores, scorers);
                }
                // Loads this segment's norms for the concordance field. The non-scoring calculator
                // ignores this call.
                result.calculator().addNormValues(context, _context.getFieldName());
                return result;
            }
        };
    }

    public List<WordNgramQuery> getSubQueries() {
        return _subQueries;
    }

    @Override
    public String toString(String field) {
        // The field argument is ignored. The output is built from the context alone, such as
        // CNQ(field:text,true,PHRASE,locale).
        StringBuilder builder = new StringBuilder("CNQ(");
        builder.append(_context.getFieldName());
        builder.append(":").append(_context.getText());
        builder.append(",").append(_context.isCaseSensitive());
        builder.append(",").append(_context.getType().toString());
        builder.append(",").append(_context.getLocale().toString());
        builder.append(")");
        return builder.toString();
    }
}
