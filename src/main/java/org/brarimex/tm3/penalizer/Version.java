/*
 * Exposes a fixed version string through a single static accessor.
 */
package org.brarimex.tm3.penalizer;

public class Version {

	private static final String VERSION = "6.19.0";

	public static String getVersion() {
		return VERSION;
	}

}
