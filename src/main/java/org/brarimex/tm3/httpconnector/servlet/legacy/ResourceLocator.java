package org.brarimex.tm3.httpconnector.servlet.legacy;

/**
 * The enum with resource values.
 */
public enum ResourceLocator {
	/**
	 * doPost compares these values exactly against getPathInfo(), so each must keep its leading
	 * slash and letter case.
	 */
	CONCORDANCE_SEARCH("/concordanceSearch"),

	CONNECT("/connect"),

	DISCONNECT("/disconnect"),

	UPDATE_SEGMENT("/updateSegment"),

	REMOVE_SEGMENT("/removeSegment"),

	UPDATE_SEGMENT_BY_ID("/updateSegmentById"),

	CLEANUP_SEGMENT("/cleanupSegment"),

	SEARCH("/search");

	/**
	 * Resource value
	 */
	private String _value;

	/**
	 * Constructor
	 *
	 * @param value - Resource value
	 */
	private ResourceLocator(String value) {
		_value = value;
	}

	/**
	 * The function to get value
	 *
	 * @return String - Resource value
	 */
	public String getValue() {
		return _value;
	}
}
