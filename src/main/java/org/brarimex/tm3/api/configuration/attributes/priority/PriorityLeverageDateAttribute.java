/*
 * Value object pairing an AttributePriority with an optional date range, start and end inclusion
 * flags, and an isCreationDate flag. It does not extend AbstractPriorityLeverageAttribute; it
 * defines its own equals and hashCode over all six fields, and toString prints the same fields.
 */
package org.brarimex.tm3.api.configuration.attributes.priority;

import java.util.Date;

public class PriorityLeverageDateAttribute {

    private Date _endDate;

    /**
     * Both bounds are inclusive and isCreationDate is true by default; the one-argument
     * constructor keeps these defaults and leaves both dates null.
     */
    private boolean _includeEnd = true;

    private boolean _includeStart = true;

    private boolean _isCreationDate = true;

    private AttributePriority _priority;

    private Date _startDate;

    public PriorityLeverageDateAttribute(AttributePriority priority) {
        _priority = priority;
    }

    /**
     * The two boolean parameters come as includeStart then includeEnd, so swapping the arguments
     * at a call site still compiles and quietly inverts the bounds.
     */
    public PriorityLeverageDateAttribute(AttributePriority priority, Date startDate, Date endDate,
            boolean includeStart, boolean includeEnd, boolean isCreationDate) {
        super();
        _priority = priority;
        _startDate = startDate;
        _includeEnd = includeEnd;
        _includeStart = includeStart;
        _isCreationDate = isCreationDate;
        _endDate = endDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PriorityLeverageDateAttribute other = (PriorityLeverageDateAttribute) obj;
        // Dates are compared with Date.equals, that is by millisecond instant, and null equals
        // only null; the end date is handled the same way below.
        if (_startDate == null) {
            if (other._startDate != null)
                return false;
        } else if (!_startDate.equals(other._startDate))
            return false;
        if (_includeEnd != other._includeEnd)
            return false;
        if (_includeStart != other._includeStart)
            return false;
        if (_isCreationDate != other._isCreationDate)
            return false;
        // Enum constants are singletons, so an identity check is enough, and two null priorities
        // count as equal.
        if (_priority != other._priority)
            return false;
        if (_endDate == null) {
            if (other._endDate != null)
                return false;
        } else if (!_endDate.equals(other._endDate))
            return false;
        return true;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public AttributePriority getPriority() {
        return _priority;
    }

    public Date getStartDate() {
        return _startDate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_startDate == null) ? 0 : _startDate.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, and fields are
        // mixed in the same order equals checks them; with null dates, a null priority and all
        // flags true the result is 2062213744, and larger inputs wrap on int overflow, which does
        // no harm to a hash.
        result = prime * result + (_includeEnd ? 1231 : 1237);
        result = prime * result + (_includeStart ? 1231 : 1237);
        result = prime * result + (_isCreationDate ? 1231 : 1237);
        result = prime * result + ((_priority == null) ? 0 : _priority.hashCode());
        result = prime * result + ((_endDate == null) ? 0 : _endDate.hashCode());
        return result;
    }

    public boolean isCreationDate() {
        return _isCreationDate;
    }

    public boolean isIncludeEnd() {
        return _includeEnd;
    }

    public boolean isIncludeStart() {
        return _includeStart;
    }

    public void setEndDate(Date endDate) {
        _endDate = endDate;
    }

    public void setIncludeEnd(boolean includeEnd) {
        _includeEnd = includeEnd;
    }

    public void setIncludeStart(boolean includeStart) {
        _includeStart = includeStart;
    }

    /**
     * The setter is named setIsCreationDate, while the getter is isCreationDate.
     */
    public void setIsCreationDate(boolean isCreationDate) {
        _isCreationDate = isCreationDate;
    }

    public void setPriority(AttributePriority priority) {
        _priority = priority;
    }

    public void setStartDate(Date startDate) {
        _startDate = startDate;
    }

    @Override
    public String toString() {
        // The label reads LeverageDateAttribute rather than the class name, so any search of
        // printed output needs that text.
        return "LeverageDateAttribute [_startDate=" + _startDate + ", _includeEnd=" + _includeEnd + ", _includeStart="
                + _includeStart + ", _isCreationDate=" + _isCreationDate + ", _priority=" + _priority + ", _endDate="
                + _endDate + "]";
    }

}
