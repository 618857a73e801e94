/*
 * Holds this module's fixed version string behind a static getter.
 */
package org.brarimex.tm3.leveragesupport;

public class Version {
	private static final String VERSION = "6.39.0";

	public static String getVersion() {
		return VERSION;
	}
}
