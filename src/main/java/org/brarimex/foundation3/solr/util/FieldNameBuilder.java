/*
 * Assembles a field name from tokens joined by underscores. Each typed token is a type letter and
 * a dot, followed by what the matching FieldUtils writer emits; for example add("x") then add(5L)
 * gives "S." plus the written x, an underscore, then "I." plus the written 5. Every appending
 * method records the buffer length first, and if writing throws it truncates back to that length
 * before rethrowing, so a failed call leaves the name as it was. reset empties the name for reuse,
 * and close also drops an oversized buffer.
 */
package org.brarimex.foundation3.solr.util;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.IReusable;

public class FieldNameBuilder
	implements
		IReusable<FieldNameBuilder>
{
	/**
	 * Writes one value into the builder; each constant below adapts a FieldUtils writer to this
	 * shape.
	 */
	@FunctionalInterface
	static interface IFieldNameEncoder<T> {
		public void encode(FieldNameBuilder builder,
			T reuse);
	}

	private static final IFieldNameEncoder<CharSequence> WRITE_LOCALE =
		FieldUtils::writeLocale;

	private static final IFieldNameEncoder<Long> WRITE_LONG =
		FieldUtils::writeLong;

	private static final IFieldNameEncoder<CharSequence> WRITE_STRING =
		FieldUtils::writeString;

	private static final IFieldNameEncoder<Long> WRITE_TYPES =
		FieldUtils::writeTypes;

	private static final IFieldNameEncoder<CharSequence> WRITE_UNCHECKED =
		FieldUtils::writeUnchecked;

	private static final IFieldNameEncoder<byte[]> WRITE_BYTES =
		FieldUtils::writeBytes;

	private StringBuilder _builder = new StringBuilder(32);

	FieldNameBuilder() {
		super();
	}

	public FieldNameBuilder add(byte[] o) {
		return add(o, WRITE_BYTES, 'B');
	}

	public FieldNameBuilder add(CharSequence o) {
		return add(o, WRITE_STRING, 'S');
	}

	public FieldNameBuilder add(Locale o) {
		return add(o != null
			? o.getCode()
			: null, WRITE_LOCALE, 'L');
	}

	public FieldNameBuilder add(long o) {
		return add(o, WRITE_LONG, 'I');
	}

	public FieldNameBuilder add(Long o) {
		return add(o, WRITE_LONG, 'I');
	}

	public FieldNameBuilder addCommand(CharSequence o) {
		return add(o, WRITE_UNCHECKED, 'C');
	}

	public FieldNameBuilder addLocale(CharSequence o) {
		return add(o, WRITE_LOCALE, 'L');
	}

	/**
	 * Add a set of type information to the end of this field name.
	 */
	public FieldNameBuilder addTypes(long o) {
		return add(o, WRITE_TYPES, 'T');
	}

	/**
	 * Add a set of type information to the end of this field name.
	 */
	public FieldNameBuilder addTypes(Long o) {
		return add(o, WRITE_TYPES, 'T');
	}

	public FieldNameBuilder addUnchecked(CharSequence text) {
		return addUnchecked(text, 0, text.length(), true);
	}

	public FieldNameBuilder addUnchecked(CharSequence text, int start, int end) {
		return addUnchecked(text, start, end, true);
	}

	/**
	 * Appends the range verbatim with no type prefix; separate decides whether an underscore goes
	 * in front when the name is already non-empty.
	 */
	public FieldNameBuilder addUnchecked(CharSequence text, int start,
		int end, boolean separate) {
		int mark = _builder.length();

		try {
			if (_builder.length() > 0 && separate) {
				_builder.append('_');
			}

			_builder.append(text, start, end);
		}
		catch (RuntimeException e) {
			error(e, mark);
		}

		return this;
	}

	public FieldNameBuilder addWildcard() {
		int mark = _builder.length();

		try {
			if (_builder.length() > 0) {
				_builder.append('_');
			}

			_builder.append('*');
		}
		catch (RuntimeException e) {
			error(e, mark);
		}
		return this;
	}

	@Override
	public FieldNameBuilder close() {
		// Buffers grown beyond 256 characters are replaced, so a reused instance does not keep a
		// large array alive.
		if (_builder.capacity() > 256) {
			_builder = new StringBuilder(256);
		}

		return reset();
	}

	public StringBuilder internal() {
		return _builder;
	}

	@Override
	public FieldNameBuilder reset() {
		_builder.setLength(0);
		return this;
	}

	public FieldNameBuilder separate() {
		if (_builder.length() > 0) {
			_builder.append('_');
		}
		return this;
	}

	@Override
	public String toString() {
		return _builder.toString();
	}

	public String toText() {
		return _builder.toString();
	}

	/**
	 * Encode a search string in such a way that it will match a transformer
	 * field.
	 */
	public FieldNameBuilder transformer() {
		// Wraps the whole name built so far, not just the last token, in square brackets.
		_builder.insert(0, '[').append(']');
		return this;
	}

	private void error(RuntimeException e, int mark) {
		_builder.setLength(mark);

		throw e;
	}

	<T> FieldNameBuilder add(T o, IFieldNameEncoder<T> encoder, char type) {
		// The length to restore if the writer throws part way through.
		int mark = _builder.length();

		try {
			if (_builder.length() > 0) {
				_builder.append('_');
			}

			// A type of '^' writes no prefix, which is how FieldNameIterator.type recognises an
			// untyped field.
			if (type != '^') {
				_builder.append(type).append('.');
			}
			encoder.encode(this, o);
		}
		catch (RuntimeException e) {
			error(e, mark);
		}

		return this;
	}
}
