/*
 * Holds the fixed release string that getVersion returns.
 */
package org.brarimex.tm3.penalizer2;

public class Version {

	private static final String VERSION= "6.39.0";

	public static String getVersion() {
		return VERSION;
	}
}
