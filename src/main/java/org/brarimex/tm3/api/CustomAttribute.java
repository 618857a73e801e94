package org.brarimex.tm3.api;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class represents a custom attribute that can be associated
 * with a resource.  It is composed of a name, a description, a type,
 * a list of values, and whether to override previous attribute values.
 * 
 * It allows the user to parse out groups of TUs based on information
 * held in these attributes.
 */
public class CustomAttribute {

    /** Name for the Attribute */
    private String _name;

    /** Type for the Attribute */
    private CustomAttributeType _type;

    /** A list of values that this attribute can hold */
    private String[] _values;

    /** A textual description about what this attribute is */
    private String _description;
    
    /** If new value for this attribute should overwrite old */
    private boolean _overwrite;
    
    /**
     * The name, type, values and description stay null, and overwrite stays false.
     */
    public CustomAttribute() {
        // empty default constructor
    }

    /**
     * General constructor for creating objects of CustomAttribute class.
     * @param name attribute name
     * @param type attribute type
     * @param values attribute values
     * @param description attribute description
     * @param overwrite overwrite
     */
    public CustomAttribute(final String name, final CustomAttributeType type,
            final String[] values, final String description,
            final boolean overwrite) {
        super();
        _name = name;
        _type = type;
        // The array is stored without copying. Later changes by the caller alter this attribute
        // and its hash code.
        _values = values;
        _description = description;
        _overwrite = overwrite;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // type check and cast
        final CustomAttribute other = (CustomAttribute) obj;

        if (_description == null) {
            if (other._description != null) {
                return false;
            }
        } else if (!_description.equals(other._description)) {
            return false;
        }
        if (_name == null) {
            if (other._name != null) {
                return false;
            }
        } else if (!_name.equals(other._name)) {
            return false;
        }
        if (_overwrite != other._overwrite) {
            return false;
        }
        // Enum constants are compared by identity, which also handles null.
        if (_type != other._type) {
            return false;
        }
        // Elements are compared in order, so {"a","b"} differs from {"b","a"}. Two null arrays are
        // equal, but a null array and an empty array are not.
        if (!Arrays.equals(_values, other._values)) {
            return false;
        }
        return true;
    }

    /**
     * Get the description of this attribute
     * @return description
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Get the name of this attribute
     * @return name
     */
    public String getName() {
        return _name;
    }

    /**
     * Get the type of this attribute
     * @return type
     */
    public CustomAttributeType getType() {
        return _type;
    }

    /**
     * Gets the list of values that can be held by the attribute.
     * If the type of this attribute is {@link CustomAttributeType#SINGLE}
     * and the length of the list is greater than one, this indicates
     * that this attribute can hold one of these multiple values.  If
     * a type of {@link CustomAttributeType#MULTI}, the attribute can hold
     * a comma-separated list made up of these values.  The empty list indicates
     * that this attribute can hold any value.
     * @return all possible values the attribute can have
     */
    public String[] getValues() {
        // Returns the internal array, so writes to it change this attribute. It is null for a
        // default-constructed instance.
        return _values;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + (_description == null ? 0 : _description.hashCode());
        result = prime * result + (_name == null ? 0 : _name.hashCode());
        // 1231 and 1237 are the constants Boolean.hashCode uses.
        result = prime * result + (_overwrite ? 1231 : 1237);
        result = prime * result + (_type == null ? 0 : _type.hashCode());
        // Arrays.hashCode gives 0 for null and depends on element order, matching Arrays.equals
        // above.
        result = prime * result + Arrays.hashCode(_values);
        return result;
    }

    /**
     * If this is set to true, whenever a resource is associated with this 
     * attribute, the attribute value overwrites any previous value set for 
     * this attribute
     * @return whether to overwrite attribute values
     */
    public boolean isOverwrite() {
        return _overwrite;
    }

    /**
     * Set the description of this attribute
     * @param description the description to set
     */
    public void setDescription(final String description) {
        _description = description;
    }

    /**
     * Set the name of this attribute
     * @param name the name to set
     */
    public void setName(final String name) {
        _name = name;
    }

    /**
     * If this is set to true, whenever a resource is associated with this 
     * attribute, the attribute value overwrites any previous value set for 
     * this attribute
     * @param overwrite true if full overwrite
     */
    public void setOverwrite(final boolean overwrite) {
        _overwrite = overwrite;
    }

    /**
     * Set the type of this attribute
     * @param type the type to set
     */
    public void setType(final CustomAttributeType type) {
        _type = type;
    }

    /**
     * Sets the list of values that can be held by the attribute.
     * If the type of this attribute is {@link CustomAttributeType#SINGLE}
     * and the length of the list is greater than one, this indicates
     * that this attribute can hold one of these multiple values.  If
     * a type of {@link CustomAttributeType#MULTI}, the attribute can hold
     * a comma-separated list made up of these values.  The empty list indicates
     * that this attribute can hold any value.
     * @param values the values to set
     */
    public void setValues(final String[] values) {
        _values = values;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The description is left out. ArrayUtils.toString renders a null array as "{}".
        return "[Attr " + _name + " type=" + _type + " overwrite="
                + _overwrite + " values=" + ArrayUtils.toString(_values) + "]";
    }
}
