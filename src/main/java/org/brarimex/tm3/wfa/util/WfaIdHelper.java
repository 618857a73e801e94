/*
 * Joins a TM id and a TU id with "#" and splits such text back; ids that contain "#" yield extra
 * parts.
 */
package org.brarimex.tm3.wfa.util;

public class WfaIdHelper {
	@SuppressWarnings("nls")
	private final static String SEPARATOR = "#";

	public final static String implode(String tmId, String tuId) {
		return tmId.concat(SEPARATOR).concat(tuId);
	}

	public final static String[] explode(String compact) {
		return compact.split(SEPARATOR);
	}
}
