package org.brarimex.foundation3.core;

/**
 * use this to get the release number of this version 
 *
 */
public class Version
{
	/**
	 * Release string for the core module, returned unchanged by getVersion.
	 */
	private final static String VERSION = "5.9.0";
	
	public static String getVersion()
	{
		return VERSION;
	}
}
