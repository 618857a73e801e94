package org.brarimex.tm.importer;

/**
 * Holds the TM Importer version.
 */
public class Version {
	/**
	 * Importer version string, kept separate from the tm-solr constant.
	 */
	private static final String VERSION = "6.7.3";

	/**
	 * @return the importer version
	 */
	public static String getVersion() {
		return VERSION;
	}
}
