/*
 * Lowercases each term from the wrapped stream using the locale held in the shared LocaleHolder,
 * so locale-specific rules apply. The locale is read for every token, not once.
 */
package org.brarimex.foundation3.solr.analyzer;

import com.ibm.icu.lang.UCharacter;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;

class SimpleLowercaseFilter extends TokenFilter {

    private final CharTermAttribute _termAtt = addAttribute(CharTermAttribute.class);

    private final LocaleHolder _holder;

    SimpleLowercaseFilter(TokenStream in, LocaleHolder holder) {
        super(in);
        _holder = holder;
    }

    @Override
    public final boolean incrementToken() throws IOException {
        if (input.incrementToken()) {
            // The lowercased string can differ in length from the original term. The term is
            // therefore rewritten from the new string's own length.
            String token = new String(_termAtt.buffer(), 0, _termAtt.length());
            token = UCharacter.toLowerCase(_holder.getLocale(), token);
            _termAtt.copyBuffer(token.toCharArray(), 0, token.length());
            _termAtt.setLength(token.length());

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reset() throws IOException {
        super.reset();

        // A locale must be set in the holder before the stream is reset.
        if (_holder.getLocale() == null) {
            throw new IllegalArgumentException();
        }
    }

}
