package org.brarimex.foundation3.solr.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

/**
 * Buffers consecutive single-character Kana tokens (U+3040 to U+30FF,
 * except U+30FB) and outputs them as a single token.
 * <p>
 * A run of Kana ends at any other token or at a gap between offsets.
 *
 */
class JapaneseKanaFilter extends TokenFilter
{
	private final CharTermAttribute _termAttribute =
	        addAttribute(CharTermAttribute.class);
	private final OffsetAttribute _offsetAttribute =
	        addAttribute(OffsetAttribute.class);
	private final PositionIncrementAttribute _positionAttribute =
	        addAttribute(PositionIncrementAttribute.class);

	private StringBuilder _builder = new StringBuilder(256);

	private AttributeSource.State _lastState;
	private boolean _flush = true;

	/**
	 * Constructs a filter JapaneseKanaFilter.
	 *
	 * @param input
	 *            TokenStream.
	 */
	JapaneseKanaFilter(TokenStream input)
	{
		super(input);
	}

	@Override
	public final boolean incrementToken() throws IOException
	{
		boolean haveToken;

		// Nothing is restored when _lastState is null. Example: "か"[0,1] "な"[1,2] "漢"[2,3] give
		// "かな"[0,2], then "漢". With a gap, "か"[0,1] "な"[2,3] give "か", then "な".
		restoreState(_lastState);
		if (_lastState != null)
		{
			// _flush true means the saved token is the non-Kana one that ended the run, and it is
			// emitted unchanged. False means it is a Kana after an offset gap, and it starts the
			// next run.
			if (_flush)
			{
				_lastState = null;
				return true;
			}
		}
		else
		{
			if (!input.incrementToken())
			{
				return false;
			}
		}
		haveToken = true;

		// Remember the first token's offsets and clear the buffer.
		int start = _offsetAttribute.startOffset();
		// The merged token keeps only the first token's position increment.
		int pos = _positionAttribute.getPositionIncrement();
		int end = _offsetAttribute.endOffset();
		_builder.setLength(0);

		while (haveToken)
		{
			int termLength = _termAttribute.length();
			char[] termBuffer = _termAttribute.buffer();

			// if Kana, continue this loop and buffer it.
			if (termLength == 1 && termBuffer[0] >= 0x3040
			        && termBuffer[0] <= 0x30FF && termBuffer[0] != '\u30FB')
			{
				// break on an offset gap
				if (_builder.length() > 0
				        && _offsetAttribute.startOffset() != end)
				{
					// The Kana after the gap is saved below and buffered on the next call instead
					// of being emitted alone.
					_flush = false;
					break;
				}

				_builder.append(termBuffer[0]);
				end = _offsetAttribute.endOffset();
			}
			else // break if other than Kanas.
			{
				// If nothing was buffered, this non-Kana token is returned unchanged at the end.
				_flush = true;
				break;
			}

			haveToken = input.incrementToken();
		}

		// flush the whole of the buffer characters as a single token.
		if (_builder.length() > 0)
		{
			if (haveToken)
			{
				// Saves the token that ended the run before its term and offsets are overwritten
				// below.
				_lastState = captureState();
			}
			else
			{
				_lastState = null;
			}

			String token = _builder.toString();
			_termAttribute.copyBuffer(token.toCharArray(), 0, token.length());
			_termAttribute.setLength(token.length());
			_offsetAttribute.setOffset(start, end);
			_positionAttribute.setPositionIncrement(pos);

			return true;
		}

		_lastState = null;

		// Nothing was buffered, so this is either the current non-Kana token or the end of input.
		return haveToken;
	}

	@Override
	public void reset() throws IOException
	{
		super.reset();
		_lastState = null;
		_builder.setLength(0);
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		if (_builder.capacity() > 1024)
		{
			_builder = new StringBuilder(1024);
		}
		_builder.setLength(0);
	}
}
