package org.brarimex.foundation3.solr.leverage;

import org.apache.lucene.queries.function.ValueSource;
import org.apache.solr.search.FunctionQParser;
import org.apache.solr.search.SyntaxError;
import org.apache.solr.search.ValueSourceParser;

/**
 * The "tu-length-function" function: tu-length-function(field, length) scores how close the
 * field's length is to the given length, as LengthBoostFunction does for fuzzy leverage.
 */
public class LengthBoostValueSourceParser extends ValueSourceParser {

	@Override
	public ValueSource parse(FunctionQParser fp) throws SyntaxError {
		ValueSource source = fp.parseValueSource();
		return new LengthBoostFunction(source, fp.parseInt());
	}
}
