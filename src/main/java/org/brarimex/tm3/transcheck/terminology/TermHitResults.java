/*
 * Wraps a list of term hits and flags an error when any hit is unfound. The flag is computed once,
 * at construction, so later edits to the passed list don't change hasErrors. A null list means no
 * errors.
 */
package org.brarimex.tm3.transcheck.terminology;

import java.util.ArrayList;
import java.util.List;

public class TermHitResults {
    private boolean _hasErrors = false;
    private List<TermHit> _segHits;

    public TermHitResults(List<TermHit> segHits) {
        _segHits = segHits;
        setStatus();
    }

    /**
     * Returns a new list, which is empty when the hit list is null.
     */
    public List<TermHit> getFailureHits() {
        ArrayList<TermHit> result = new ArrayList<TermHit>();

        if (_segHits != null) {
            for (int i = 0; i < _segHits.size(); i++) {
                TermHit hit = _segHits.get(i);
                if (!hit.isFound())
                    result.add(hit);
            }
        }
        return result;
    }

    public List<TermHit> getTermHits() {
        return _segHits;
    }

    public boolean hasErrors() {
        return _hasErrors;
    }

    private void setStatus() {
        _hasErrors = false;

        if (_segHits == null)
            return;

        for (int i = 0; i < _segHits.size(); i++) {
            if (!_segHits.get(i).isFound()) {
                _hasErrors = true;
                return;
            }
        }
    }
}
