package org.brarimex.tm3.mt;

public class Version {

	/**
	 * Release string; getVersion returns it unchanged.
	 */
	private static final String VERSION = "6.39.0"; //$NON-NLS-1$

	/**
	 * Return the version as a String
	 * 
	 * @return the version string
	 */
	public static String getVersion() {
		return VERSION;
	}

}
