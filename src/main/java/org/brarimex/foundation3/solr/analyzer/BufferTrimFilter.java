/*
 * Passes tokens through unchanged. On close, it uses reflection on CharTermAttributeImpl's
 * termBuffer and builder fields to replace buffers larger than fixed limits with smaller ones. The
 * fields are looked up once; the builder is read from this filter's term attribute at
 * construction, so that attribute has to be a CharTermAttributeImpl.
 */
package org.brarimex.foundation3.solr.analyzer;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * A utility to trim token buffers internally held by
 * {@link CharTermAttributeImpl} and {@link BytesRefBuilder}.
 * The filter has no effect to token stream.
 * <p>
 * On close, oversized buffers are replaced by new buffers of a fixed size.
 * </p>
 *
 */
public class BufferTrimFilter extends TokenFilter
{
	private static final Field BUFFER_FIELD;
	private static final Field BUILDER_FIELD;
	private final CharTermAttribute _buffer = addAttribute(CharTermAttribute.class);
	private final BytesRefBuilder _builder;

	/**
	 * A failed field lookup throws from the static initializer, so the class cannot be
	 * initialized.
	 */
	static
	{
		try
		{
			BUFFER_FIELD = CharTermAttributeImpl.class.getDeclaredField("termBuffer"); //$NON-NLS-1$
			BUFFER_FIELD.setAccessible(true);
			BUILDER_FIELD = CharTermAttributeImpl.class.getDeclaredField("builder"); //$NON-NLS-1$
			BUILDER_FIELD.setAccessible(true);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	BufferTrimFilter(TokenStream input)
	{
		super(input);

		try
		{
			// If the attribute is not a CharTermAttributeImpl, Field.get throws and construction
			// fails with a RuntimeException.
			_builder = (BytesRefBuilder) BUILDER_FIELD.get(_buffer);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		// Limits are 1024 chars for the term buffer and 4096 bytes for the builder, applied after
		// the input is closed.
		trimBuffer(1024);
		trimBuilder(4096);
	}

	@Override
	public final boolean incrementToken() throws IOException
	{
		// PASS THROUGH
		return input.incrementToken();
	}

	CharTermAttribute getBuffer()
	{
		return _buffer;
	}

	BytesRefBuilder getBuilder()
	{
		return _builder;
	}

	TokenStream getInput()
	{
		return input;
	}

	void trimBuffer(int size)
	{
		try
		{
			// For example, a 5000-char buffer is replaced by a new 1024-char one, while an
			// 800-char buffer is kept; the length is reset to zero in both cases.
			if (_buffer.buffer().length > size)
			{
				BUFFER_FIELD.set(_buffer, new char[size]);
			}
			_buffer.setLength(0);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	void trimBuilder(int size)
	{
		BytesRef bytesRef = _builder.get();
		if (_builder.bytes().length > size)
		{
			// Only the array is swapped when it exceeds the limit; offset and length are zeroed
			// either way so the ref is empty.
			bytesRef.bytes = new byte[size];
		}
		bytesRef.length = 0;
		bytesRef.offset = 0;
	}
}
