package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Provides a start and end date to filter on a specific date range.  This gives more control over the
 * specified date range, by allowing inclusive or exclusive date limits.
 */
public class DateFilter implements Serializable {

    /** Auto-generated serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * End date.
     */
    private Date _endDate;

    /**
     * End date inclusive flag.
     */
    private boolean _endDateInclusive;

    /**
     * Start date.
     */
    private Date _startDate;

    /**
     * Start date inclusive flag.
     */
    private boolean _startDateInclusive;

    /**
     * Both dates stay null and both bounds are exclusive.
     */
    public DateFilter() {
        // default constructor
    }

    /**
     * General constructor for creating objects of DateFilter class.
     * @param startDate start date
     * @param startDateInclusive start date inclusive flag
     * @param endDate end date
     * @param endDateInclusive end date inclusive flag
     */
    public DateFilter(final Date startDate, final boolean startDateInclusive,
            final Date endDate, final boolean endDateInclusive) {
        // Start and end are not checked against each other, and each inclusive flag applies only
        // to its own date.
        super();
        _startDate = startDate;
        _startDateInclusive = startDateInclusive;
        // The Date objects are stored by reference, so later changes by the caller show through.
        _endDate = endDate;
        _endDateInclusive = endDateInclusive;
    }

    /**
     * Return the end date.
     * @return end date
     */
    public Date getEndDate() {
        return _endDate;
    }

    /**
     * Indicates whether the end date is inclusive in the range specification.
     * 
     * @return "true" if end date is inclusive
     */
    public boolean isEndDateInclusive() {
        return _endDateInclusive;
    }

    /**
     * Return the start date.
     * @return start date
     */
    public Date getStartDate() {
        return _startDate;
    }

    /**
     * Indicates whether the start date is inclusive in the range specification.
     * 
     * @return "true" if start date is inclusive
     */
    public boolean isStartDateInclusive() {
        return _startDateInclusive;
    }

    /**
     * Set the end date.
     * @param endDate end date.
     */
    public void setEndDate(final Date endDate) {
        _endDate = endDate;
    }

    /**
     * Sets the end date inclusive flag
     * @param endDateInclusive end date inclusive flag
     */
    public void setEndDateInclusive(final boolean endDateInclusive) {
        _endDateInclusive = endDateInclusive;
    }

    /**
     * Set the start date.
     * @param startDate start date
     */
    public void setStartDate(final Date startDate) {
        _startDate = startDate;
    }

    /**
     * Sets the start date inclusive flag
     * @param startDateInclusive start date inclusive flag
     */
    public void setStartDateInclusive(final boolean startDateInclusive) {
        _startDateInclusive = startDateInclusive;
    }
}
