/*
 * Joins every token from the input into one token separated by spaces, returned by the first
 * incrementToken call after reset. Later calls return false until reset clears the done flag and
 * the builder. The joined token keeps the first token's start offset and position increment and
 * takes the last token's end offset.
 */
package org.brarimex.foundation3.solr.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Concat all token into a single token separated spaces.
 *
 */
class ConcatTokenFilter extends TokenFilter
{
	public static final char SEPARATOR = ' ';

	private final CharTermAttribute _termAttribute =
	        addAttribute(CharTermAttribute.class);
	private final OffsetAttribute _offsetAttribute =
	        addAttribute(OffsetAttribute.class);
	private final PositionIncrementAttribute _positionAttribute =
	        addAttribute(PositionIncrementAttribute.class);

	private boolean _done = false;
	/**
	 * Accumulates text for one stream; only reset and close clear it.
	 */
	private StringBuilder _builder = new StringBuilder(256);

	/**
	 * Construct a filter ConcatTokenFilter.
	 *
	 * @param input
	 *            TokenStream.
	 */
	ConcatTokenFilter(TokenStream input)
	{
		super(input);
	}

	@Override
	public final boolean incrementToken() throws IOException
	{
		// The input is advanced before _done is checked, and an empty input yields no token.
		if (!input.incrementToken() || _done)
		{
			return false;
		}

		// Read before the loop, because every later input token overwrites these shared
		// attributes; for example, tokens a (0-1), b (2-3) and c (5-6) become "a b c" with offsets
		// 0-6.
		int start = _offsetAttribute.startOffset();
		int end = _offsetAttribute.endOffset();
		int inc = _positionAttribute.getPositionIncrement();

		_builder.append(_termAttribute.buffer(), 0, _termAttribute.length());
		while (input.incrementToken())
		{
			_builder.append(SEPARATOR);
			_builder.append(_termAttribute.buffer(), 0, _termAttribute.length());
			end = _offsetAttribute.endOffset();
		}
		_offsetAttribute.setOffset(start, end);

		_positionAttribute.setPositionIncrement(inc);
		// Replaces the last input token's text with the whole joined text.
		_termAttribute.setEmpty().append(_builder);
		_done = true;

		return true;
	}

	@Override
	public void reset() throws IOException
	{
		super.reset();
		_done = false;
		// Clears text from a previous stream so a reused filter starts empty.
		_builder.setLength(0);
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		// A builder grown past 1024 chars is swapped for a smaller one before the filter is
		// reused.
		if (_builder.capacity() > 1024)
		{
			_builder = new StringBuilder(1024);
		}
		_builder.setLength(0);
	}
}
