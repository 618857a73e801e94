/*
 * Marks each token with a one-byte payload chosen from the result of ICUHelper.hasNoLowerCase on
 * its term, and passes the term itself through unchanged; the locale holder is only checked on
 * reset.
 */
package org.brarimex.foundation3.solr.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;
import org.brarimex.foundation3.solr.util.ICUHelper;

/**
 * Sets a one byte payload on each token:
 * <pre>
 * term has no lower case   1
 * otherwise                0
 * </pre>
 */
class TagTypeTokenFilter extends TokenFilter
{

    private final LocaleHolder _holder;

    private final CharTermAttribute _termAtt = addAttribute(CharTermAttribute.class);

    private final PayloadAttribute _payloadAtt = addAttribute(PayloadAttribute.class);

    TagTypeTokenFilter(TokenStream input, LocaleHolder holder)
    {
        super(input);

        _holder = holder;
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            // The term attribute is shared with the upstream stream, so it holds the term that
            // input.incrementToken has just produced.
            if (ICUHelper.hasNoLowerCase(_termAtt))
            {
                // A fresh byte array is made for each token, so no two payloads share bytes.
                _payloadAtt.setPayload(new BytesRef(new byte[] { 1 }));
            }
            else
            {
                _payloadAtt.setPayload(new BytesRef(new byte[] { 0 }));
            }

            return true;
        }

        return false;
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();

        // Fails before any token is read when the holder has no locale, as the tokenizer and the
        // stemming filter also do on reset.
        if (_holder.getLocale() == null)
        {
            throw new IllegalArgumentException();
        }
    }

}
