/*
 * Emits the entire input as one binary token, converting the buffered text with
 * UniqueIdentifier.toBytesRef. The _done flag makes every later call return false until reset
 * clears it.
 */
package org.brarimex.foundation3.solr.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.BytesTermAttribute;
import org.apache.lucene.util.AttributeFactory;
import org.brarimex.foundation3.solr.util.UniqueIdentifier;

class UniqueIdentifierTokenizer extends Tokenizer
{
    private final BytesTermAttribute _bytesAtt = addAttribute(BytesTermAttribute.class);

    private boolean _done = false;

    private StringBuilder _builder = new StringBuilder(256);

    UniqueIdentifierTokenizer()
    {
    }

    UniqueIdentifierTokenizer(final AttributeFactory factory)
    {
        super(factory);
    }

    @Override
    public void close() throws IOException
    {
        super.close();

        // Replaces a builder that grew past 1024 chars on a long input, so a reused tokenizer does
        // not keep holding the large buffer.
        if (_builder.capacity() > 1024)
        {
            _builder = new StringBuilder(1024);
        }

        _builder.setLength(0);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (!_done)
        {
            _builder.setLength(0);
            clearAttributes();

            _done = true;

            int c;
            // Reads one UTF-16 unit at a time. An empty input still produces one token, built from
            // an empty builder.
            while ((c = input.read()) != -1)
            {
                _builder.append((char) c);
            }

            _bytesAtt.setBytesRef(UniqueIdentifier.toBytesRef(_builder));

            return true;
        }

        return false;
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();

        // Arms the single token again for the next input.
        _done = false;
        _builder.setLength(0);
    }

}
