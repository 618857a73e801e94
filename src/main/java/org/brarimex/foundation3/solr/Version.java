/*
 * Reports the fixed version string of the solr package.
 */
package org.brarimex.foundation3.solr;

public class Version
{
	private static final String VERSION = "5.7.2";

	public static String getVersion()
	{
		return VERSION;
	}
}
