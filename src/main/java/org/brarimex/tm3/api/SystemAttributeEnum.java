/*
 * Fixed set of system attribute names, each constant carrying a lowercase string.
 */
package org.brarimex.tm3.api;

/**
 * Collection of all the system attributes.
 *
 */

public enum SystemAttributeEnum {
	CUSTOM("custom"), FILENAME("filename"), PROJECT("project"), STATUS("status");

	private String _attribute;

	SystemAttributeEnum(String name) {
		_attribute = name;
	}

	public String attribute() {
		return _attribute;
	}

	/**
	 * Returns the lowercase string, not the constant name, so valueOf cannot parse this output.
	 */
	@Override
	public String toString() {
		return _attribute;
	}
}
