/*
 * Supplies a fixed version string; VersionCollector calls getVersion reflectively.
 */
package org.brarimex.tm3.util;

public class Version {

	private static final String VERSION = "6.39.0"; //$NON-NLS-1$

	public static String getVersion() {
		return VERSION;
	}

}
