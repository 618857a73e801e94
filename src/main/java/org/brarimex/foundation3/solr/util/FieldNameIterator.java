/*
 * Reads back a field name of the form FieldNameBuilder writes, moving a cursor left to right over
 * the text given to text(). The type of the field at the cursor comes from its prefix. next() and
 * the typed next methods step over that prefix and hand the iterator to a FieldUtils reader for
 * the value. A cursor of length plus one means exhausted, and a reading failure moves the cursor
 * there so iteration stops. One scratch builder is shared by the String-returning reads, head and
 * tail, so each result is copied out before the next call.
 */
package org.brarimex.foundation3.solr.util;

import java.util.Arrays;
import java.util.Iterator;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.IReusable;

public class FieldNameIterator
	implements
		Iterator<Object>, Iterable<Object>, IReusable<FieldNameIterator>
{
	/**
	 * Reads one value at the cursor; the second argument is a buffer to fill, or null for readers
	 * that return a fresh value.
	 */
	@FunctionalInterface
	static interface IFieldNameDecoder<T, R> {
		public R decode(FieldNameIterator iterator,
			T reuse);
	}

	static final IFieldNameDecoder<StringBuilder, StringBuilder> READ_LOCALE =
		FieldUtils::readLocale;

	static final IFieldNameDecoder<Void, Long> READ_NUMBER =
		FieldUtils::readLong;

	static final IFieldNameDecoder<StringBuilder, StringBuilder> READ_STRING =
		FieldUtils::readString;

	private static final IFieldNameDecoder<Void, Long> READ_TYPES =
		FieldUtils::readTypes;

	static final IFieldNameDecoder<StringBuilder, StringBuilder> READ_UNCHECKED =
		FieldUtils::readUnchecked;

	static final IFieldNameDecoder<Void, byte[]> READ_BYTES =
		FieldUtils::readBytes;

	/**
	 * Wildcards carry no payload, so this yields '*' without reading the text.
	 */
	static final IFieldNameDecoder<Void, Character> READ_WILDCARD = (iterator,
		reuse) -> '*';

	private StringBuilder _builder = new StringBuilder(32);

	private int _pos;

	private CharSequence _text;

	FieldNameIterator() {
		super();
	}

	public boolean check(char filter) {
		return filter == type();
	}

	@Override
	public FieldNameIterator close() {
		if (_builder.capacity() > 256) {
			_builder = new StringBuilder(256);
		}
		return reset();
	}

	public int getPosition() {
		return _pos;
	}

	public CharSequence getText() {
		return _text;
	}

	@Override
	public boolean hasNext() {
		// A cursor equal to the length still counts as one remaining (empty) field; only a cursor
		// past the end means exhausted.
		return _text != null
			&& _pos <= _text.length();
	}

	/**
	 * Used to get what has been iterated over so far. Never includes the
	 * current field.
	 * 
	 * @return String representing everything up until the current field start
	 */
	public String head() {
		_builder.setLength(0);
		head(_builder);
		return _builder.toString();
	}

	public FieldNameIterator head(StringBuilder builder) {
		if (_text != null && _pos > 0) {
			// Stops one short of the cursor to drop the underscore that ended the previous field:
			// for "S.a_S.b" at cursor 4, head is "S.a".
			builder.append(_text, 0, _pos - 1);
		}
		return this;
	}

	public boolean isBytes() {
		return check('B');
	}

	public boolean isLocale() {
		return check('L');
	}

	public boolean isNumber() {
		return check('I');
	}

	public boolean isString() {
		return check('S');
	}

	public boolean isTypes() {
		return check('T');
	}

	public boolean isUnchecked() {
		return check('^');
	}

	/**
	 * Returns itself, so a for-each loop consumes this iterator's own cursor.
	 */
	@Override
	public Iterator<Object> iterator() {
		return this;
	}

	@Override
	public Object next() {
		if (_text != null && _pos <= _text.length()) {
			try {
				char type = type();
				Object token;

				// Typed fields and wildcards advance two characters: past "X." for a prefix, or
				// past "*" and its separator for a wildcard. Untyped fields have no prefix to
				// skip.
				if (type != '^' || type == '*') {
					_pos += 2;
				}

				_builder.setLength(0);

				if (type == '*') {
					token = '*';
				} else if (type == 'S') {
					token = asString(READ_STRING.decode(this, _builder));
				} else if (type == 'B') {
					token = READ_BYTES.decode(this, null);
				} else if (type == 'L') {
					token = asLocale(READ_LOCALE.decode(this, _builder));
				} else if (type == 'I') {
					token = READ_NUMBER.decode(this, null);
				} else if (type == 'T') {
					token = READ_TYPES.decode(this, null);
				} else {
					token = asString(READ_UNCHECKED.decode(this, _builder));
				}

				return token;
			}
			catch (RuntimeException e) {
				_pos = _text.length() + 1;
				throw e;
			}
		} else {
			return null;
		}
	}

	public byte[] nextBytes() {
		return next(null, READ_BYTES, 'B');
	}

	public String nextCommand() {
		_builder.setLength(0);
		// FieldNameBuilder.addCommand writes a "C." prefix, so only 'C' fields match, and the raw
		// reader takes the value.
		return asString(next(_builder, READ_UNCHECKED, 'C'));
	}

	public FieldNameIterator nextCommand(StringBuilder reuse) {
		next(reuse, READ_UNCHECKED, 'C');
		return this;
	}

	public Locale nextLocale() {
		_builder.setLength(0);
		return asLocale(next(_builder, READ_LOCALE, 'L'));
	}

	public String nextLocaleString() {
		_builder.setLength(0);
		return asString(next(_builder, READ_LOCALE, 'L'));
	}

	public FieldNameIterator nextLocale(StringBuilder builder) {
		// The caller's builder goes to the reader as is, without being cleared first.
		next(builder, READ_LOCALE, 'L');
		return this;
	}

	public Long nextLong() {
		return next(null, READ_NUMBER, 'I');
	}

	public String nextString() {
		_builder.setLength(0);
		return asString(next(_builder, READ_STRING, 'S'));
	}

	public String nextToString() {
		Object obj = next();
		if (null == obj)
			return null;

		if (obj instanceof byte[])
			return Arrays.toString((byte[]) obj);

		return obj.toString();
	}

	public Long nextTypes() {
		return next(null, READ_TYPES, 'T');
	}

	public String nextUnchecked() {
		_builder.setLength(0);
		return asString(next(_builder, READ_UNCHECKED, '^'));
	}

	public char nextWildcard() {
		return next(null, READ_WILDCARD, '*').charValue();
	}

	@Override
	public FieldNameIterator reset() {
		// Only the cursor rewinds; the text stays, so the same name can be read again.
		_pos = 0;
		return this;
	}

	public FieldNameIterator setPosition(int pos) {
		_pos = pos;
		return this;
	}

	/**
	 * Same as {@code skip(1)}.
	 */
	public FieldNameIterator skip() {
		return skip(1);
	}

	public FieldNameIterator skip(int count) {
		if (count > 0 && _text != null) {
			while (_pos <= _text.length()) {
				// progress() yields '_' at or past the end, so the end of the text counts as a
				// separator. From "S.a_I.b" at 0, skip(1) stops at 4, on the 'I'.
				if ('_' == progress() && --count <= 0) {
					break;
				}
			}
		}

		return this;
	}

	public FieldNameIterator skipTo(char filter) {
		if (_text != null) {
			if (check(filter)) {
				return this;
			} else {
				while (_pos <= _text.length()) {
					// Moves a whole field at a time and tests the type only at each field start;
					// with no match the cursor ends past the text.
					if ('_' == progress() && check(filter)) {
						break;
					}
				}
			}
		}

		return this;
	}

	/**
	 * Used to get everything from the current field until the end. Never
	 * includes what has already been iterated over.
	 * 
	 * @return String representing everything from the current field start until
	 *         the end
	 */
	public String tail() {
		_builder.setLength(0);
		tail(_builder);
		return _builder.toString();
	}

	public StringBuilder getBuilder() {
		return _builder;
	}

	public FieldNameIterator tail(StringBuilder builder) {
		if (_text != null && _pos <= _text.length()) {
			builder.append(_text, _pos, _text.length());
		}
		return this;
	}

	public FieldNameIterator text(CharSequence text) {
		_text = text;
		_pos = 0;
		return this;
	}

	public char type() {
		// Needs text to be set. "*" marks a wildcard, a character followed by "." is a type
		// letter, and anything else is untyped '^'; e.g. "I.5" gives 'I' and "ab" gives '^'.
		int len = _text.length() - _pos;
		char type = '^';

		if (len >= 1 && _text.charAt(_pos) == '*') {
			type = '*';
		} else if (len >= 2 && _text.charAt(_pos + 1) == '.') {
			type = _text.charAt(_pos);
		}

		return type;
	}

	Locale asLocale(CharSequence o) {
		return o != null && o.length() > 0
			? Locale.makeLocale(o.toString())
			: null;
	}

	String asString(CharSequence o) {
		return o != null
			? o.toString()
			: null;
	}

	/**
	 * Advance through the fields of this iteration, skipping those whose type
	 * does not match the provided filter, and read the first matching field.
	 */
	<T, R> R next(T reuse, IFieldNameDecoder<T, R> decoder, char filter) {
		if (_text != null) {
			while (_pos <= _text.length()) {
				try {
					char type = type();
					Object token;
		
					if (type != '^' || type == '*') {
						_pos += 2;
					}
		
					// A field of another type is skipped from just after its prefix to the start
					// of the next field, and the search goes on.
					if (filter != type) {
						skip(1);
						continue;
					}
					token = decoder.decode(this, reuse);
		
					return (R) token;
				}
				catch (RuntimeException e) {
					_pos = _text.length() + 1;
					throw e;
				}
			}
		}

		return null;
	}

	char progress() {
		char c = '_';
		if (_pos < _text.length()) {
			c = _text.charAt(_pos);
		}
		_pos++;
		return c;
	}
}
