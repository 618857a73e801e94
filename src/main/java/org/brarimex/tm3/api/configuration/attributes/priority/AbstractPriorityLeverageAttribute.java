/*
 * Abstract base for leverage attributes that carry one AttributePriority; equals, hashCode and
 * toString all depend on that priority alone.
 */
package org.brarimex.tm3.api.configuration.attributes.priority;

public abstract class AbstractPriorityLeverageAttribute {

    private AttributePriority _priority;

    /**
     * The no-argument constructor leaves the priority null until setPriority is called.
     */
    public AbstractPriorityLeverageAttribute() {
    }

    public AbstractPriorityLeverageAttribute(AttributePriority priority) {
        _priority = priority;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses an exact class comparison, not instanceof, so two different subclasses with the
        // same priority are unequal, and a subclass that adds state needs its own equals and
        // hashCode.
        if (getClass() != obj.getClass())
            return false;
        AbstractPriorityLeverageAttribute other = (AbstractPriorityLeverageAttribute) obj;
        if (_priority != other._priority)
            return false;
        return true;
    }

    public AttributePriority getPriority() {
        return _priority;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null priority hashes to 31; otherwise the result is 31 plus the enum's hash, which
        // matches equals comparing priorities by identity.
        result = prime * result + ((_priority == null) ? 0 : _priority.hashCode());
        return result;
    }

    public void setPriority(AttributePriority priority) {
        _priority = priority;
    }

    @Override
    public String toString() {
        // Prints the label AbstractLeverageAttribute, whatever the concrete subclass is.
        return "AbstractLeverageAttribute [_priority=" + _priority + "]";
    }

}
