/*
 * Mutable progress record for an import: the location read from, the update option in force, an
 * extra string, and running counts of processed and committed items. Both constructors stamp the
 * last-touch time with the current clock. touch() refreshes that stamp, but the setters and
 * increment methods do not, so a caller that wants the stamp to track progress must call touch()
 * itself.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.UpdateOption;

public class ImportStatus {

    private int _committed;

    private String _extra;

    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis.
     */
    private long _lastTouchTime;

    private String _location;

    private int _processed;

    private UpdateOption _updateOption;

    public ImportStatus() {
	super();
	_lastTouchTime = System.currentTimeMillis();
    }

    public ImportStatus(final String location, final UpdateOption updateOption, final String extra,
	    final int processed, final int committed) {
	super();
	_location = location;
	_updateOption = updateOption;
	_extra = extra;
	_processed = processed;
	_committed = committed;
	_lastTouchTime = System.currentTimeMillis();
    }

    public int getCommitted() {
	return _committed;
    }

    public String getExtra() {
	return _extra;
    }

    public long getLastTouchTime() {
	return _lastTouchTime;
    }

    public String getLocation() {
	return _location;
    }

    public int getProcessed() {
	return _processed;
    }

    public UpdateOption getUpdateOption() {
	return _updateOption;
    }

    /**
     * A negative increment lowers the count, and a sum past Integer.MAX_VALUE wraps to a negative
     * number.
     */
    public void incrementCommitted(final int increment) {
	_committed += increment;
    }

    public void incrementProcessed(final int increment) {
	_processed += increment;
    }

    public void setCommitted(final int committed) {
	_committed = committed;
    }

    public void setExtra(final String extra) {
	_extra = extra;
    }

    public void setLocation(final String location) {
	_location = location;
    }

    public void setProcessed(final int processed) {
	_processed = processed;
    }

    public void setUpdateOption(final UpdateOption updateOption) {
	_updateOption = updateOption;
    }

    public void touch() {
	_lastTouchTime = System.currentTimeMillis();
    }
}
