package org.brarimex.foundation3.io.utils;

import java.util.ArrayList;
import java.util.List;

/** Splits one comma-separated line as written by CsvLineBuilder. */
public class CsvLineParser {

	private final String _line;

	public CsvLineParser(String line) {
		_line = line == null ? "" : line;
	}

	public String[] parseLine() {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		int i = 0, length = _line.length();
		while (true) {
			if (i < length && _line.charAt(i) == '"') {
				i++;
				while (i < length) {
					char c = _line.charAt(i++);
					if (c != '"') {
						field.append(c);
					} else if (i < length && _line.charAt(i) == '"') {
						field.append('"');
						i++;
					} else {
						break;
					}
				}
			}
			// Text after a closing quote, or an unquoted field, is taken up to the next comma.
			while (i < length && _line.charAt(i) != ',') {
				field.append(_line.charAt(i++));
			}
			fields.add(field.toString());
			field.setLength(0);
			if (i >= length) {
				break;
			}
			i++;
		}
		return fields.toArray(new String[fields.size()]);
	}
}
