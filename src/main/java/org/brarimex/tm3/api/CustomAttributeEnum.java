/*
 * Deprecated constants that each carry a fixed attribute key; attribute() and toString() both
 * return that key, so printing or concatenating a constant yields, for example, "bl-sid" rather
 * than "BL_SID".
 */
package org.brarimex.tm3.api;

@Deprecated
public enum CustomAttributeEnum {
    BL_SID("bl-sid"),
    DATATYPE("datatype"),
    JSON_CONTEXT("json-context"),
    NEXT_SEGMENT("nextMd5Segment"),
    PO_CONTEXT("po-context"),
    PREVIOUS_SEGMENT("previousMd5Segment"),
    PROPERTY_NAME("property-name"),
    RESX_NAME("resx-name");

    private String _attribute;

    private CustomAttributeEnum(String name) {
        _attribute = name;
    }

    public String attribute() {
        return _attribute;
    }

    @Override
    public String toString() {
        return _attribute;
    }
}
