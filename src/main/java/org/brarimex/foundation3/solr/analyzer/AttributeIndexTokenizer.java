package org.brarimex.foundation3.solr.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.AttributeFactory;
import org.brarimex.foundation3.solr.model.SolrAnalyzerException;
import org.brarimex.foundation3.solr.util.SimpleCharacterIterator;

/**
 * Tokenizes a <code>key=value</code> pair list separated by '&amp;'.
 * <p>
 * The first token is the whole input. After that, each key is emitted as a
 * token, followed by a token of the key joined with its value by '='.
 * A caret (^) keeps the following character as part of the term.
 * A key without a value or a value containing '=' raises
 * {@link SolrAnalyzerException}.
 */
class AttributeIndexTokenizer extends Tokenizer
{
	private static final char AMP = '&';
	private static final char CARET = '^';
	private static final char EQUALS = '=';

	private final CharTermAttribute _termAtt = addAttribute(CharTermAttribute.class);
	private final SimpleCharacterIterator _iterator = SimpleCharacterIterator.newInstance();

	private int _currentPosition = 0;
	private boolean _first = true;
	private boolean _keyPhase = true;

	AttributeIndexTokenizer()
	{
	}

	AttributeIndexTokenizer(AttributeFactory factory)
	{
		super(factory);
	}

	@Override
	public final boolean incrementToken() throws IOException
	{
		// Example: "a=1&b=2" gives "a=1&b=2", "a", "a=1", "b", "b=2". Empty input gives no tokens.
		int length = _iterator.length();
		if (_first)
		{
			clearAttributes();
			if (length == 0)
			{
				return false;
			}

			// The first token is the whole input; only this call clears attributes.
			_termAtt.append(_iterator);
			_first = false;

			return true;
		}

		if (_keyPhase)
		{
			// In the value phase the key from the previous token stays in the term and '=' is
			// appended, so the token reads key=value.
			_termAtt.setEmpty();
		}
		else
		{
			_termAtt.append(EQUALS);
		}

		if (_currentPosition < length)
		{
			int i;
			char c;
			for (i = _currentPosition; i != length; i++)
			{
				c = _iterator.charAt(i);
				if (c == AMP)
				{
					break;
				}
				if (c == EQUALS)
				{
					if (!_keyPhase)
					{
						throw new SolrAnalyzerException(Messages.getString("AttributeIndexTokenizer.1")); //$NON-NLS-1$
					}

					_currentPosition = i + 1;
					_keyPhase = false;

					return true;
				}
				// The caret and the character after it both go into the term, so that character is
				// never read as '&' or '='.
				if (c == CARET && i + 1 < length)
				{
					_termAtt.append(c);
					i++;
					c = _iterator.charAt(i);
				}

				_termAtt.append(c);
				_currentPosition++;
			}

			// Reaching '&' or the end of input still in the key phase means the key had no value,
			// as in "a&b=1".
			if (_keyPhase)
			{
				throw new SolrAnalyzerException(Messages.getString("AttributeIndexTokenizer.0")); //$NON-NLS-1$
			}

			// Steps over the '&'; at the end of input this goes past length, so the next call
			// returns false.
			_currentPosition = i + 1;
			_keyPhase = true;

			return true;
		}

		return false;
	}

	@Override
	public void reset() throws IOException
	{
		super.reset();
		// The whole input is read here, so reset must run before incrementToken.
		_iterator.fill(input);
		_currentPosition = 0;
		_first = true;
		_keyPhase = true;
	}
}
