/*
 * Holds the release version string that getVersion returns unchanged.
 */
package org.brarimex.tm3.commonlayer;

public class Version {
	private final static String VERSION = "6.39.0";

	public static String getVersion() {
		return VERSION;
	}
}
