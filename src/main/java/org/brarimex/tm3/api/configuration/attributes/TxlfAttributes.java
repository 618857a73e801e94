/*
 * Deprecated holder of extraction settings: flags for extracting all, filename and previous/next
 * checksum, a list of attribute names, name prefixes, a hard-coded map, a datatype, a filename and
 * an old-config switch. When an instance is attached, AbstractAttributes.setFilename writes into
 * its filename.
 */
package org.brarimex.tm3.api.configuration.attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class TxlfAttributes {

    private List<String> _attributeNameStartsWith;

    private List<String> _attributesNames;

    private String _datatype;

    private boolean _extractAll;

    private boolean _extractFilename;

    private boolean _extractPreviousNextChecksum;

    private Map<String, String> _hardCodedAttributes;

    private String _filename;

    private boolean _oldEnabled;

    /**
     * Every collection starts empty and every flag false, so the list and map getters return
     * non-null values, while datatype and filename stay null until set.
     */
    public TxlfAttributes() {
        _extractAll = false;
        _attributesNames = new ArrayList<>();
        _extractFilename = false;
        _hardCodedAttributes = new HashMap<>();
        _extractPreviousNextChecksum = false;
        _attributeNameStartsWith = new ArrayList<>();
        _oldEnabled = false;
    }

    /**
     * The two lists and the map have no setters; callers change them through the references these
     * getters return.
     */
    public List<String> getAttributeNameStartsWith() {
        return _attributeNameStartsWith;
    }

    public List<String> getAttributesNames() {
        return _attributesNames;
    }

    public String getDatatype() {
        return _datatype;
    }

    public String getFilename() {
        return _filename;
    }

    public Map<String, String> getHardCodedAttributes() {
        return _hardCodedAttributes;
    }

    public boolean isExtractAll() {
        return _extractAll;
    }

    /**
     * Computed, not stored: this is true only when the names list holds the exact string
     * "datatype", so ["state", "datatype"] gives true and ["Datatype"] gives false.
     */
    public boolean isExtractDatatype() {
        return _attributesNames.contains(AttributesConstants.DATATYPE);
    }

    public boolean isExtractFilename() {
        return _extractFilename;
    }

    public boolean isExtractPreviousNextChecksum() {
        return _extractPreviousNextChecksum;
    }

    /**
     * Reads the flag written by setOldEnabled; the getter and setter names differ.
     */
    public boolean isOldConfigEnabled() {
        return _oldEnabled;
    }

    public void setDatatype(String datatype) {
        _datatype = datatype;
    }

    public void setExtractAll(boolean extractAll) {
        _extractAll = extractAll;
    }

    public void setExtractFilename(boolean extractFilename) {
        _extractFilename = extractFilename;
    }

    public void setExtractPreviousNextChecksum(boolean extractPreviousNextChecksum) {
        _extractPreviousNextChecksum = extractPreviousNextChecksum;
    }

    public void setFilename(String filename) {
        _filename = filename;
    }

    public void setOldEnabled(boolean oldEnabled) {
        _oldEnabled = oldEnabled;
    }
}
