/*
 * Holds the library version string as a constant behind a static getter.
 */
package org.brarimex.foundation3.xliff;

/**
 * Foundation library version
 */
public class Version {

	private static final String VERSION = "6.4.0";

	public static String getVersion() {
		return VERSION;
	}
}
