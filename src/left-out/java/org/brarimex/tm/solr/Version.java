package org.brarimex.tm.solr;

/**
 * Holds the tm-solr version.
 */
public class Version {
	/**
	 * tm-solr version string, kept separate from the importer constant.
	 */
	private static final String VERSION = "6.7.3";

	/**
	 * @return the tm-solr version
	 */
	public static String getVersion() {
		return VERSION;
	}
}
