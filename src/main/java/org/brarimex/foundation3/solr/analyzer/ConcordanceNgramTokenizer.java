/*
 * Emits n-gram tokens produced by an NgramConsumer built from the locale holder. Reset fills the
 * consumer from the reader. Each incrementToken asks it for the next gram and copies the gram's
 * position increment, corrected offsets and one-byte payload into the attributes. End sets both
 * offsets to the corrected input length.
 */
package org.brarimex.foundation3.solr.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeFactory;
import org.apache.lucene.util.BytesRef;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;

/**
 * Tokenizes input into n-grams for concordance search.
 * <p>
 * The n-grams, their positions and offsets come from {@link NgramConsumer};
 * each token carries a one-byte payload.
 *
 */
class ConcordanceNgramTokenizer extends Tokenizer
{
	private final CharTermAttribute _termAtt = addAttribute(CharTermAttribute.class);
	private final PositionIncrementAttribute _posIncAtt = addAttribute(PositionIncrementAttribute.class);
	private final OffsetAttribute _offsetAtt = addAttribute(OffsetAttribute.class);
	private final PayloadAttribute _payloadAtt = addAttribute(PayloadAttribute.class);
	private final NgramConsumer _consumer;

	ConcordanceNgramTokenizer(AttributeFactory factory, LocaleHolder holder)
	{
		super(factory);
		// Grows the term buffer to at least 8 chars up front.
		_termAtt.resizeBuffer(8);
		_consumer = new NgramConsumer(holder);
	}

	ConcordanceNgramTokenizer(LocaleHolder holder)
	{
		this(TokenStream.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, holder);
	}

	@Override
	public final boolean incrementToken() throws IOException
	{
		// Cleared first so no value from the previous token carries over.
		clearAttributes();
		if (_consumer.consume())
		{
			_posIncAtt.setPositionIncrement(_consumer.getIncrement());
			// correctOffset maps positions through any char filters back to the original text.
			_offsetAtt.setOffset(correctOffset(_consumer.getStart()), correctOffset(_consumer.getEnd()));
			// A new array for each token, since BytesRef(byte[]) wraps the array instead of
			// copying it.
			byte[] bytes = new byte[1];
			// The term text is set nowhere else here, so whatever this call leaves in _termAtt
			// becomes the token's text.
			_consumer.payload(_termAtt, bytes);
			_payloadAtt.setPayload(new BytesRef(bytes));

			return true;
		}

		return false;
	}

	@Override
	public final void end() throws IOException
	{
		super.end();
		// The final offset is the full input length, corrected like the token offsets.
		int finalOffset = correctOffset(_consumer.getIterator().length());
		_offsetAtt.setOffset(finalOffset, finalOffset);
	}

	@Override
	public final void reset() throws IOException
	{
		super.reset();
		// Runs after super.reset, which makes the pending reader available as input.
		_consumer.fill(input);
	}
}
