package org.brarimex.tm3.solr.util;

import java.util.regex.Pattern;

public class CharConstants {

	public static final Pattern RE_WHITESPACE = Pattern.compile("[ \t\n\u000b\f\r\u00a0]+");

	public static final String WHITESPACE = " ";

	public static final String NBSP = "\u00A0";

	public static final String TAB = "\t";

	public static final String QUOTE = "\"";

	public static final String OPEN_CURL = "(";

	public static final String CLOSE_CURL = ")";
}
