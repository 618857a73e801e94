/*
 * Reports the fixed version string of the qamodel package.
 */
package org.brarimex.foundation3.qamodel;

public class Version
{
	private static final String VERSION = "5.8.0";

	public static String getVersion()
	{
		return VERSION;
	}
}
