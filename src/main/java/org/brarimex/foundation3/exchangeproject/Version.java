package org.brarimex.foundation3.exchangeproject;

/**
 * This class is used to get version of exchange project module.
 *
 */
public class Version
{
	/**
	 * Release string of the exchange project module, numbered apart from the core, crypt and
	 * encoding modules.
	 */
	private final static String VERSION = "6.0.0";
	
	/**
	 * @return - version
	 */
	public static String getVersion()
	{
		return VERSION;
	}
}
