/*
 * Holds two flags set once by the constructor: whether a swap clears the target and whether it
 * removes notes.
 */
package org.brarimex.tm3.xliff.tools.rules;

public class SwapTxlfRules extends Rules {

    private final boolean _clearTarget;
    private final boolean _removeNotes;

    public SwapTxlfRules(boolean clearTarget, boolean removeNotes) {
	_clearTarget = clearTarget;
	_removeNotes = removeNotes;
    }

    public boolean isClearTarget() {
	return _clearTarget;
    }

    public boolean isRemoveNotes() {
	return _removeNotes;
    }

}
