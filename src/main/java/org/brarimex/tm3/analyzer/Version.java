package org.brarimex.tm3.analyzer;

/**
 * The analyzer plugin version
 * 
 */
public class Version {

	/**
	 * Fixed version string that getVersion returns.
	 */
	private static final String VERSION = "6.39.0";

	public static String getVersion() {
		return VERSION;
	}
}
