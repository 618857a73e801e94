/*
 * Accumulates fields into one line: addField puts a comma before each field after the first,
 * buildLine feeds an array through it, and toString returns the line so far.
 */
package org.brarimex.foundation3.io.utils;

/** Builds one comma-separated line; fields with commas, quotes or line breaks are quoted. */
public class CsvLineBuilder {

	private final StringBuilder _line = new StringBuilder();

	private boolean _first = true;

	public CsvLineBuilder addField(String field) {
		if (!_first) {
			_line.append(',');
		}
		// A null field appends nothing but still takes its comma, so it reads back as an empty
		// field.
		_first = false;
		if (field != null) {
			if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\r') >= 0 || field.indexOf('\n') >= 0) {
				// Inner quotes are doubled, so a"b becomes "a""b".
				_line.append('"').append(field.replace("\"", "\"\"")).append('"');
			} else {
				_line.append(field);
			}
		}
		return this;
	}

	public static String buildLine(String[] fields) {
		CsvLineBuilder builder = new CsvLineBuilder();
		for (String field : fields) {
			builder.addField(field);
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return _line.toString();
	}
}
