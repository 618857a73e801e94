/*
 * Builds a single string of attributes in the form name¤value¤value°name..., escaping ¤, ° and
 * backslash inside values with a backslash. For example, add("a", "x", "y").add("b") builds
 * "a¤x¤y°b". Calls chain on one instance.
 */
package org.brarimex.foundation3.solr.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public class LeverageAttributeBuilder {

	private static final char[] CHARS_TO_ESCAPE = new char[] { '¤', '°', '\\' };

	static {
		Arrays.sort(CHARS_TO_ESCAPE);
	}

	private static final int DEFAULT_CAPACITY = 256;

	public static LeverageAttributeBuilder newInstance() {
		return new LeverageAttributeBuilder();
	}

	private final StringBuilder _builder;

	private boolean _first = true;

	private LeverageAttributeBuilder() {
		_builder = new StringBuilder(DEFAULT_CAPACITY);
	}

	public LeverageAttributeBuilder add(String attrName, String... attrValues) {
		return add(attrName, Arrays.asList(attrValues).iterator());
	}

	public LeverageAttributeBuilder add(String attrName, Iterator<String> iterator) {

		Objects.requireNonNull(attrName);
		Objects.requireNonNull(iterator);

		// The ° separator goes only between attributes, never before the first one.
		if (!_first) {
			_builder.append('°');
		} else {
			_first = false;
		}

		_builder.append(attrName);

		while (iterator.hasNext()) {
			String val = iterator.next();

			// Only values are escaped. The attribute name is appended raw, so it must not hold ¤
			// or °.
			_builder.append('¤').append(StrUtil.escape(val, CHARS_TO_ESCAPE, '\\'));
		}

		return this;
	}

	public String build() {
		return _builder.toString();
	}
}
