package org.brarimex.foundation3.solr.subdocument;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

/** Expands a term to the indexed terms that extend it by a short ending ("car" to "cars"). */
class FuzzyExpandingTermsEnum extends FilteredTermsEnum {

	private static final int MIN_EXPANDING_LENGTH = 3;

	private final BytesRef _prefix;
	private final int _length;
	private final int _maxExtra;

	FuzzyExpandingTermsEnum(TermsEnum tenum, Term term) {
		super(tenum);
		_prefix = term.bytes();
		String text = term.text();
		_length = text.codePointCount(0, text.length());
		_maxExtra = (_length < MIN_EXPANDING_LENGTH) ? 0 : Math.max(2, _length / 3);
		setInitialSeekTerm(_prefix);
	}

	/**
	 * Terms are sorted, so the first term that does not start with the prefix ends the enum.
	 */
	@Override
	protected AcceptStatus accept(BytesRef term) {
		if (!StringHelper.startsWith(term, _prefix)) {
			return AcceptStatus.END;
		}
		String text = term.utf8ToString();
		return (text.codePointCount(0, text.length()) - _length <= _maxExtra) ? AcceptStatus.YES : AcceptStatus.NO;
	}
}
