/*
 * String constants named as header keys for key, version, command, error and elapsed time, plus
 * one named as an error message key.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public class HeaderKeyConstants
{

	public static final String KEY_HEADER = "gs4tr-key";

	public static final String VERSION_HEADER = "gs4tr-ver";

	public static final String COMMAND_HEADER = "gs4tr-cmd";

	public static final String ERROR_HEADER = "gs4tr-err";

	public static final String ELAPSED_TIME_HEADER = "gs4tr-elt";

	public static final String ERROR_MESSAGE = "err";
}
