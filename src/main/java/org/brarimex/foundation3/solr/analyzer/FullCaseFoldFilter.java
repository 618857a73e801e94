package org.brarimex.foundation3.solr.analyzer;

import com.ibm.icu.util.ULocale;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;
import org.brarimex.foundation3.solr.util.ICUHelper;

/**
 * Full case folding filter based on {@link ICUHelper}.
 * <p>
 * The holder argument is a {@link LocaleHolder} that returns the {@link ULocale}
 * used for folding. The fold options are taken from that locale each time
 * {@link #reset reset()} is called.
 *
 */
class FullCaseFoldFilter extends TokenFilter
{
	private final CharTermAttribute _termAtt =
	        addAttribute(CharTermAttribute.class);

	private final LocaleHolder _holder;

	private StringBuilder _builder = new StringBuilder(256);
	private int _opts;

	FullCaseFoldFilter(TokenStream in, LocaleHolder holder)
	{
		super(in);
		_holder = holder;
	}

	@Override
	public final boolean incrementToken() throws IOException
	{
		if (input.incrementToken())
		{
			_builder.setLength(0);

			// The folded text is built in _builder and then replaces the whole term.
			ICUHelper.fullFoldCase(_termAtt, _builder, _opts);

			_termAtt.setLength(0);
			_termAtt.append(_builder);

			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void reset() throws IOException
	{
		super.reset();

		// The locale is read on every reset, so a holder changed between streams takes effect. A
		// null locale is rejected. Before the first reset _opts is 0.
		ULocale lang = _holder.getLocale();
		if (lang == null)
		{
			throw new IllegalArgumentException();
		}
		_opts = ICUHelper.foldCaseOptions(lang);

		_builder.setLength(0);
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		// An oversized builder is dropped after close so its memory is not held.
		if (_builder.capacity() > 1024)
		{
			_builder = new StringBuilder(1024);
		}
		_builder.setLength(0);
	}

	LocaleHolder getHolder()
	{
		return _holder;
	}
}
