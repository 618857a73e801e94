/*
 * Exposes the API version as a fixed string constant through a static getter.
 */
package org.brarimex.tm3.api;

public class Version {

	private static final String VERSION = "6.7.3";

	public static String getVersion() {
		return VERSION;
	}
}
