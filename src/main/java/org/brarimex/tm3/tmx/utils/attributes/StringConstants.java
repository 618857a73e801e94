/*
 * Shared literals for the action names, the TMX element names, the output-name suffix, the
 * encoding name, the CSV separator and the "*" wildcard that means all attributes.
 */
package org.brarimex.tm3.tmx.utils.attributes;

public class StringConstants {

	public static final String TU = "tu";

	public static final String TUV = "tuv";

	public static final String ADD = "add";

	public static final String REMOVE = "remove";

	public static final String MOVE = "move";

	public static final String REPLACE = "replace";

	public static final String CONTEXT = "context";

	public static final String NEW_FILE_NAME_SUFFIX = "_new";

	public static final String UTF_8 = "UTF-8";

	public static final String COMMA = ",";

	public static final String REMOVE_ALL = "*";

}
