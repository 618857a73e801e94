/*
 * Exposes a fixed version string through a static getter.
 */
package org.brarimex.foundation3.codec;

public class Version {

	private static final String VERSION = "5.9.0";

	public static String getVersion() {

		return VERSION;
	}
}
