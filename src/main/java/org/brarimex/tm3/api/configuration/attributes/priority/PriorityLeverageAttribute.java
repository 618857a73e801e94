/*
 * Pairs an attribute key with a priority held by the superclass and adds the key to the inherited
 * equality, hashing and string form.
 */
package org.brarimex.tm3.api.configuration.attributes.priority;

/**
 * A TM attribute name whose matches get the given priority.
 */
public class PriorityLeverageAttribute extends AbstractPriorityLeverageAttribute {

    private String _key;

    public PriorityLeverageAttribute(String key, AttributePriority priority) {
        super(priority);
        _key = key;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        String other = ((PriorityLeverageAttribute) obj)._key;
        // Null-safe comparison: a null key equals only another null key.
        return _key == null ? other == null : _key.equals(other);
    }

    public String getKey() {
        return _key;
    }

    @Override
    public int hashCode() {
        // A null key contributes 0 to the hash.
        return 31 * super.hashCode() + ((_key == null) ? 0 : _key.hashCode());
    }

    @Override
    public String toString() {
        return "LeverageAttribute [_key=" + _key + ", _priority=" + getPriority() + "]";
    }
}
