package org.brarimex.tm3.transcheck.terminology;

import java.util.Arrays;

/**
 * The allowed translations of one source term. getPhrases and getTargetTerm return the same array.
 */
public class WFTerm {

    /** Array of phrases that are the equivalent translation of this term */
    private Phrase[] _targetTerm;
    private String _description;

    public WFTerm(Phrase[] targetTerm, String description) {
        _targetTerm = targetTerm;
        _description = description;
    }

    public String getDescription() {
        return _description;
    }

    public Phrase[] getPhrases() {
        return _targetTerm;
    }

    public Phrase[] getTargetTerm() {
        return _targetTerm;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setTargetTerm(Phrase[] targetTerm) {
        _targetTerm = targetTerm;
    }

    @Override
    public String toString() {
        // Arrays.toString lists the phrases, not the array's type and hash code.
        return Arrays.toString(_targetTerm);
    }
}
