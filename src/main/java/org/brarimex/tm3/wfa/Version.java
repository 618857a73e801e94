/*
 * Exposes the fixed version string held in a private constant.
 */
package org.brarimex.tm3.wfa;

public class Version
{
	private static final String VERSION = "6.39.0";

	public static String getVersion()
	{
		return VERSION;
	}
}
