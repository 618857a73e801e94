/*
 * Rewrites each term from the wrapped stream into the form produced by the given ICU Normalizer2.
 * A term is left untouched when quickCheck says it is already normalized. The normalized text goes
 * through one reusable StringBuilder before it is copied back into the term. Both reset and close
 * empty that builder.
 */
package org.brarimex.foundation3.solr.analyzer;

import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.Normalizer2;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * {@link TokenFilter} implementation for ICU4J {@link Normalizer2}s.
 */
class NormalizerTokenFilter extends TokenFilter {

    private final CharTermAttribute _termAtt = addAttribute(CharTermAttribute.class);

    private final Normalizer2 _normalizer;

    private StringBuilder _builder = new StringBuilder(64);

    NormalizerTokenFilter(TokenStream input, Normalizer2 normalizer) {
        super(input);
        _normalizer = normalizer;
    }

    /**
     * Shrink the buffer if it has grown too large.
     */
    @Override
    public void close() throws IOException {
        super.close();

        // A single long token can grow the builder, so close replaces any builder past 1024 chars.
        // This keeps the filter from holding a large buffer between uses.
        if (_builder.capacity() > 1024) {
            _builder = new StringBuilder(1024);
        }

        _builder.setLength(0);
    }

    @Override
    public final boolean incrementToken() throws IOException {
        if (input.incrementToken()) {
            // Normalization is skipped only on YES, so both NO and MAYBE results are fully
            // normalized.
            if (_normalizer.quickCheck(_termAtt) != Normalizer.YES) {
                // normalize appends to its destination, so the builder must be emptied before each
                // term.
                _builder.setLength(0);
                _normalizer.normalize(_termAtt, _builder);

                _termAtt.setEmpty().append(_builder);
            }

            return true;
        }

        return false;
    }

    @Override
    public void reset() throws IOException {
        super.reset();

        _builder.setLength(0);
    }

}
