/*
 * Splits text into word tokens with an ICU word break iterator chosen by the locale that the
 * shared holder reports. reset reads the whole input into a character iterator, swaps in a new
 * break iterator only when the locale changed, and rewinds to the first boundary. incrementToken
 * then walks from boundary to boundary, emitting each segment that does not start with whitespace
 * and moving _current past the ones it skips. end reports the full text length as the final
 * offset, so reset must run before tokens are pulled.
 */
package org.brarimex.foundation3.solr.analyzer;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.text.CharacterIterator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeFactory;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;
import org.brarimex.foundation3.solr.util.ComponentCache;
import org.brarimex.foundation3.solr.util.SimpleCharacterIterator;

class SimpleWordTokenizer extends Tokenizer
{

    private final LocaleHolder _holder;

    private BreakIterator _wordBreaker;

    /**
     * Start of the segment not yet consumed; each pair of _current and the next boundary bounds
     * one candidate token.
     */
    private int _current = 0;

    private ULocale _locale;

    private final SimpleCharacterIterator _iterator = SimpleCharacterIterator.newInstance();

    private final CharTermAttribute _termAtt = addAttribute(CharTermAttribute.class);

    private final PositionIncrementAttribute _posIncAtt = addAttribute(PositionIncrementAttribute.class);

    private final OffsetAttribute _offsetAtt = addAttribute(OffsetAttribute.class);

    SimpleWordTokenizer(LocaleHolder holder)
    {
        this(TokenStream.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, holder);
    }

    SimpleWordTokenizer(AttributeFactory factory, LocaleHolder holder)
    {
        super(factory);
        _holder = holder;
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        clearAttributes();

        // An empty buffer has no segments, so the stream ends at once without consulting the break
        // iterator.
        if (_iterator.length() == 0)
        {
            return false;
        }

        int pos;
        while ((pos = _wordBreaker.next()) != BreakIterator.DONE)
        {
            // Only the first code point of a segment is tested. For "a b" the boundaries 0, 1, 2,
            // 3 give "a", " " and "b"; the " " segment is skipped, but _current still advances to
            // 2.
            if (!isWhitespace())
            {
                _posIncAtt.setPositionIncrement(1);
                // correctOffset maps positions in the buffered text back to the original input
                // through any char filters in front of this tokenizer.
                _offsetAtt.setOffset(correctOffset(_current), correctOffset(pos));
                _termAtt.append(_iterator, _current, pos);

                _current = pos;

                return true;
            }

            _current = pos;
        }

        return false;
    }

    @Override
    public final void end() throws IOException
    {
        super.end();
        int finalOffset = correctOffset(_iterator.length());
        _offsetAtt.setOffset(finalOffset, finalOffset);
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();

        ULocale newLocale = _holder.getLocale();

        if (newLocale == null)
        {
            throw new IllegalArgumentException();
        }

        _iterator.fill(input);

        // The break iterator is replaced only when the locale differs from the last one, so
        // consecutive documents in one locale reuse it; setText still runs every time because the
        // buffered text changed.
        if (!newLocale.equals(_locale))
        {// new locale
            _wordBreaker = ComponentCache.getWordBreakIterator(newLocale);
            _locale = newLocale;
        }

        _wordBreaker.setText((CharacterIterator) _iterator);
        _current = _wordBreaker.first();
    }

    private boolean isWhitespace()
    {
        int c = UTF16.charAt(_iterator, _current);

        return UCharacter.isWhitespace(c);
    }

    LocaleHolder getHolder()
    {
        return _holder;
    }
}
