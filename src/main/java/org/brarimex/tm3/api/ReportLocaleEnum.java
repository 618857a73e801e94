/*
 * Locale categories for a report, as plain constants without data.
 */
package org.brarimex.tm3.api;

public enum ReportLocaleEnum {
	FAREAST_ONLY,
	MIXED,
	UNKNOWN,
	WESTERN_ONLY
}
