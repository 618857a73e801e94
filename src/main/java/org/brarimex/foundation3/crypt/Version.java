package org.brarimex.foundation3.crypt;

/**
 * use this to get the release number of this version 
 *
 */
public class Version
{
	/**
	 * Release string of the crypt module, kept apart from the other modules' numbers.
	 */
	private final static String VERSION = "5.9.0";
	
	public static String getVersion()
	{
		return VERSION;
	}
}
