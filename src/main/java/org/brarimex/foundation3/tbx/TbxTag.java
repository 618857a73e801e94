/*
 * Names the TBX (martif) elements used in XPath expressions and when building elements. toString
 * returns the bare tag, so constants can be joined into paths such as tig/term.
 */
package org.brarimex.foundation3.tbx;

public enum TbxTag {

	ADMIN("admin"),
	ADMIN_GROUP("adminGrp"),
	BODY("body"),
	DESCRIPTION("descrip"), DESCRIPTION_GROUP("descripGrp"),
	ENCODING_DESCRIPTION("encodingDesc"), FILE_DESCRIPTION("fileDesc"), HEADER("martifHeader"),
	LANGUAGE_SET("langSet"),
	NTIG("ntig"),
	PARAGRAPH("p"),
	ROOT("martif"),
	SOURCE_DESCRIPTION("sourceDesc"),
	TERM("term"), TERM_ENTRY("termEntry"), TERM_GROUP("termGrp"), TERM_NOTE("termNote"),
	TEXT("text"),TIG("tig"),
	TITLE("title"),
	TITLE_STAMP("titleStmt");

	private String _value;

	private TbxTag(String value) {
		_value = value;
	}

	public String tag() {
		return _value;
	}

	@Override
	public String toString() {
		return tag();
	}
}
