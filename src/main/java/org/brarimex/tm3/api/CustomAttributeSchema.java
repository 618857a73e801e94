package org.brarimex.tm3.api;

import java.io.Serializable;

/**
 * The custom attributes a TM accepts, with a schema version. A bean, so json-lib can build it.
 */
public class CustomAttributeSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _version;

    private CustomAttribute[] _attributes;

    public CustomAttributeSchema() {
    }

    public CustomAttributeSchema(final String version, final CustomAttribute[] attributes) {
        _version = version;
        _attributes = attributes;
    }

    public CustomAttribute[] getAttributes() {
        return _attributes;
    }

    public String getVersion() {
        return _version;
    }

    public void setAttributes(final CustomAttribute[] attributes) {
        _attributes = attributes;
    }

    public void setVersion(final String version) {
        _version = version;
    }
}
