/*
 * Exposes a fixed version string through a static getter.
 */
package org.brarimex.foundation.locale;

public class Version {

	private static final String VERSION = "1.7.0";

	public static String getVersion() {

		return VERSION;
	}
}
