/*
 * Holds a fixed version string and returns it through a static getter.
 */
package org.brarimex.tm3.mtstatistics;

public class Version {
	public Version() {}
	private static final String VERSION = "5.7.0";
	public static String getVersion() { return VERSION; }
}
