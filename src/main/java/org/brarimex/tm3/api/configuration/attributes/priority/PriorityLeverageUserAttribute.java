/*
 * Pairs a user value with a priority held by the superclass, plus a flag that marks the value as a
 * creation user; both fields take part in equality, hashing and the string form.
 */
package org.brarimex.tm3.api.configuration.attributes.priority;

/**
 * A creation or modification user whose TM entries get the given priority.
 */
public class PriorityLeverageUserAttribute extends AbstractPriorityLeverageAttribute {

    /**
     * Stays false until setCreationUser is called, because the constructor does not set it.
     */
    private boolean _creationUser;

    private String _value;

    public PriorityLeverageUserAttribute(String value, AttributePriority priority) {
        super(priority);
        _value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        PriorityLeverageUserAttribute other = (PriorityLeverageUserAttribute) obj;
        return _creationUser == other._creationUser
                && (_value == null ? other._value == null : _value.equals(other._value));
    }

    public String getValue() {
        return _value;
    }

    @Override
    public int hashCode() {
        // The flag adds 1231 or 1237 as Boolean.hashCode does, then a null value adds 0, and each
        // step multiplies the running hash by 31.
        int result = 31 * super.hashCode() + (_creationUser ? 1231 : 1237);
        return 31 * result + ((_value == null) ? 0 : _value.hashCode());
    }

    public boolean isCreationUser() {
        return _creationUser;
    }

    public void setCreationUser(boolean creationUser) {
        _creationUser = creationUser;
    }

    @Override
    public String toString() {
        return "LeverageUserAttribute [_value=" + _value + ", _creationUser=" + _creationUser + ", _priority="
                + getPriority() + "]";
    }
}
