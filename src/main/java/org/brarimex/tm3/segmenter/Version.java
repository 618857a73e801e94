/*
 * Holds a fixed version string and hands it to any caller.
 */
package org.brarimex.tm3.segmenter;

public class Version {
	private static final String VERSION = "6.19.0";
	
	public static String getVersion() {
		return VERSION;
	}
}
