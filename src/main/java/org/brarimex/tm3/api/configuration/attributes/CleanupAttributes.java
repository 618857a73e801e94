/*
 * Adds one boolean, addPrevNextSegment, to the shared attribute settings; it defaults to false
 * until set.
 */
package org.brarimex.tm3.api.configuration.attributes;

public class CleanupAttributes extends AbstractAttributes {

    private boolean _addPrevNextSegment = false;

    public boolean isAddPrevNextSegment() {
        return _addPrevNextSegment;
    }

    public void setAddPrevNextSegment(boolean addPrevNextSegment) {
        _addPrevNextSegment = addPrevNextSegment;
    }

}
