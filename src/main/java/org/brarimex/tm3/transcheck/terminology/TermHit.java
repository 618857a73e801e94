/*
 * One source-term occurrence from TermChecker: the term, its translations and whether one was
 * counted in the target; a term's hits share one target set.
 */
package org.brarimex.tm3.transcheck.terminology;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TermHit {
    private String _termSource;
    private Set<String> _termTargets;
    private boolean _found;

    public TermHit(String termSource, Set<String> termTargets, boolean found) {
        _termSource = termSource;
        _termTargets = termTargets;
        _found = found;
    }

    public String getHitSource() {
        return _termSource;
    }

    public Set<String> getHitTargets() {
        return _termTargets;
    }

    public boolean isFound() {
        return _found;
    }

    @Override
    public String toString() {
        // Targets are joined by commas, for example "disk (Platte, Festplatte)".
        return _termSource + " (" + StringUtils.join(_termTargets, ", ") + ")";
    }
}
