package org.brarimex.tm3.leverager;

/**
 * This file represents the version.
 */
public class Version {
	/**
	 * Private, so other classes can't inline it; recompiling this class updates every caller.
	 */
	private final static String VERSION = "6.19.0";
	public static String getVersion() {
		return VERSION;
	}
}
