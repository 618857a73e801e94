/*
 * Mutable settings bean that CleanupAttributes and LeverageAttributes extend: a filename, a flag
 * defaulting to false, a hard-coded query map, a list of query attribute names, and an optional
 * nested TxlfAttributes. Setting the filename also copies it into the nested TxlfAttributes, so
 * the two filenames stay in step only when the nested object is attached first.
 */
package org.brarimex.tm3.api.configuration.attributes;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AbstractAttributes {

    private String _filename;

    private Map<String, String> _hardCodedQueryAttributes;

    private boolean _newAttributesEnabled = false;

    private TxlfAttributes _txlfAttributes;

    private List<String> _txlfQueryAttributes;

    public String getFilename() {
        return _filename;
    }

    public Map<String, String> getHardCodedQueryAttributes() {
        return _hardCodedQueryAttributes;
    }

    public TxlfAttributes getTxlfAttributes() {
        return _txlfAttributes;
    }

    public List<String> getTxlfQueryAttributes() {
        return _txlfQueryAttributes;
    }

    public boolean isNewAttributesEnabled() {
        return _newAttributesEnabled;
    }

    public void setFilename(String filename) {
        _filename = filename;

        // The null check skips the copy when no TxlfAttributes is attached; a later
        // setTxlfAttributes call does not copy this filename across, so attach it before calling
        // setFilename.
        if (Objects.nonNull(getTxlfAttributes())) {
            getTxlfAttributes().setFilename(filename);
        }
    }

    public void setHardCodedQueryAttributes(Map<String, String> hardCodedQueryAttributes) {
        _hardCodedQueryAttributes = hardCodedQueryAttributes;
    }

    public void setNewAttributesEnabled(boolean newAttributesEnabled) {
        _newAttributesEnabled = newAttributesEnabled;
    }

    public void setTxlfAttributes(TxlfAttributes txlfAttributes) {
        _txlfAttributes = txlfAttributes;
    }

    public void setTxlfQueryAttributes(List<String> txlfQueryAttributes) {
        _txlfQueryAttributes = txlfQueryAttributes;
    }

}
