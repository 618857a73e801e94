package org.brarimex.foundation3.encoding;

/**
 * use this to get the release number of this version 
 *
 */
public class Version
{
	/**
	 * Release string of the encoding module, numbered on its own.
	 */
	private final static String VERSION = "5.8.0";

	public static String getVersion()
	{
		return VERSION;
	}
}
