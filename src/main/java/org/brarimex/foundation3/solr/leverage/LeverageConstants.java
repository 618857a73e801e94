/*
 * Shared names and tuning values for the leverage queries. They include request parameter keys
 * under the "tuqp" prefix, delimiter characters, bracket and parenthesis strings, boosts, and
 * clause and document-frequency limits.
 */
package org.brarimex.foundation3.solr.leverage;

public class LeverageConstants {

	public static final char ATTRIBUTE_DELIMITER = '°';

	public static final char ATTRIBUTE_SEPARATOR = '¤';

	public static final char BACKSLASH = '\\';

	public static final String CLOSE_RANGE_INCLUSIVE = "]";

	public static final String CONTEXT_MODE_ATTRIBUTES = "tuqp.cma";

	public static final String EXACT_FIELD_NAME_PARAM = "tuqp.efn";

	public static final String EXACT_FIELD_VALUE = "tuqp.efv";

	public static final String FULL_FIELD_NAME_PARAM = "tuqp.ffn";

	public static final String LENGTH_FIELD_NAME_PARAM = "tuqp.lfn";

	/**
	 * Also the prefix in LeverageAttributeRangeQuery.toString.
	 */
	public static final String NAME = "tuqp";

	public static final String OPEN_RANGE_INCLUSIVE = "[";

	public static final String PRIORITY_ATTRIBUTES = "tuqp.pa";

	public static final String SINGLE_FIELD_NAME_PARAM = "tuqp.sfn";

	protected static final String CLOSE_CURL = ")";

	protected static final String COMMA = ",";

	// the boost for an exact match
	protected static final float EXACT_BOOST = 10.0f;

	/**
	 * Half of EXACT_BOOST.
	 */
	protected static final float FULL_BOOST = 5.0f;

	protected static final int MAX_CLAUSE = 256;

	protected static final int MIN_DOC_FREQ = 256;

	protected static final String OPEN_CURL = "(";

	/**
	 * Matches the value returned by LengthBoostFunction.name(), so both must change together.
	 */
	protected static final String TU_LENGTH_FUNCTION_NAME = "tu-length-function";

}
