/*
 * Pairs a previous and a current Revision, both fixed at construction and returned unchanged by
 * the two getters.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

public class RevisionHolder {

	private final Revision _current;

	private final Revision _previous;

	/**
	 * Argument order is previous first, then current; nulls are stored as given.
	 */
	public RevisionHolder(Revision previous, Revision current) {
		_previous = previous;
		_current = current;
	}

	public Revision getCurrent() {
		return _current;
	}

	public Revision getPrevious() {
		return _previous;
	}

}
