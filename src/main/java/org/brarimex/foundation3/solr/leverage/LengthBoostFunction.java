/*
 * A function-query value that scores each document by how close its integer value is to a target
 * length, highest on an exact match.
 */
package org.brarimex.foundation3.solr.leverage;

import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.SimpleFloatFunction;

public class LengthBoostFunction extends SimpleFloatFunction {

	private final int _length;

	public LengthBoostFunction(ValueSource source, int length) {
		super(source);
		_length = length;
	}

	@Override
	public float func(int doc, FunctionValues vals) {
		int i = vals.intVal(doc);

		i = Math.abs(i - _length);

		// Example with target 10: value 10 gives 5/sqrt(25) = 1.0, value 21 gives 5/6 ≈ 0.83, and
		// value 85 gives 5/10 = 0.5.
		return (float) (5 / Math.sqrt(i + 25));
	}

	public int getLength() {
		return _length;
	}

	@Override
	public String name() {
		return "tu-length-function";
	}

}
