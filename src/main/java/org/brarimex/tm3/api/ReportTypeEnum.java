/*
 * Two report kinds, FULL and SUMMARY, as plain constants without data.
 */
package org.brarimex.tm3.api;

public enum ReportTypeEnum {
	FULL,
	SUMMARY
}
