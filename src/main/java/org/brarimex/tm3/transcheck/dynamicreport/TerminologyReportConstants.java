/*
 * Holds the string keys that TerminologyErrorTransformer writes into its report maps, so the code
 * building the maps and the code reading them share one spelling per field.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

public class TerminologyReportConstants {

	public static final String TERMINOLOGY = "terminology";

	public static final String COMMENT = "comment";

	public static final String HIGHLIGHTS = "highlights";

	public static final String SOURCE_HIGHLIGHT = "sourceHighlight";

	public static final String MATCH_TYPE = "matchType";

	public static final String OFFSET = "offset";

	public static final String SYNONYMS_EXIST = "synonymsExist";

	public static final String LENGTH = "length";

	public static final String TERMS = "terms";

	public static final String SOURCE_TERM = "sourceTerm";

	public static final String TARGET_TERM = "targetTerm";

	public static final String TERMINOLOGY_NAME = "terminologyName";

	public static final String SOURCE_ATTRIBUTES = "sourceAttributes";

	public static final String TARGET_ATTRIBUTES = "targetAttributes";

	public static final String TARGET_HIGHLIGHT = "targetHighlight";

	public static final String ID = "id";

	/**
	 * Private constructor: the class only carries constants and cannot be instantiated from
	 * outside.
	 */
	private TerminologyReportConstants() {
	}
}
