/*
 * Names the XML attributes read and written on TBX elements. The namespaced variants join a prefix
 * constant and a colon, so MARKERNS is gs4tr:markerID, and toString gives that bare name.
 */
package org.brarimex.foundation3.tbx;

public enum TbxAttribute {

	ID("id"),
	LANGUAGE("lang"),
	LANGUAGE_NS(TbxConstants.XML_PREFIX + ":lang"), POS("pos"),
	TYPE(Messages.getString("TbxAttribute.0")),
	MARKER("markerID"), MARKERNS(TbxConstants.GS4TR_PREFIX + ":markerID"), AV_MARKER("availableMarker"),
	AV_MARKERNS(TbxConstants.GS4TR_PREFIX + ":availableMarker");

	private String _value;

	private TbxAttribute(String value) {
		_value = value;	
}

	public String attribute() {
		return _value;
	}

	@Override
	public String toString() {
		return attribute();
	}
}
