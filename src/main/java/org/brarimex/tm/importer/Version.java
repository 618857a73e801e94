/*
 * Exposes a fixed version string through a static getter.
 */
package org.brarimex.tm.importer;

public class Version {
	// Format: major.minor.patch
	private static final String VERSION = "6.19.0";

	/**
	 * Returns the same constant on every call.
	 */
	public static String getVersion() {
		return VERSION;
	}

}
