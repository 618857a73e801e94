/*
 * Holds two flags, fixed at construction, that say whether in-context matches and whether exact
 * matches are locked; the two getters read them back.
 */
package org.brarimex.tm3.xliff.tools.rules;

public class LockTxlfRules extends Rules {

	private final boolean _lockInContextMatch;
	private final boolean _lockExactMatch;

	public LockTxlfRules(boolean lockInContextMatch, boolean lockExactMatch) {
		_lockInContextMatch = lockInContextMatch;
		_lockExactMatch = lockExactMatch;
	}

	public boolean isLockExactMatch() {
		return _lockExactMatch;
	}

	public boolean isLockInContextMatch() {
		return _lockInContextMatch;
	}

}
