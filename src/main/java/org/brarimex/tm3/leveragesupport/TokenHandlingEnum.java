/*
 * Token handling modes; each value string, upper-cased, equals its constant name.
 */
package org.brarimex.tm3.leveragesupport;

public enum TokenHandlingEnum {
	ALL("all"), TIME_DATE_MEASURE("time_date_measure"), NONE("none");

	private String value;

	private TokenHandlingEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
