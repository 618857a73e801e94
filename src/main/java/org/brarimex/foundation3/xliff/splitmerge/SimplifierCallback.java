package org.brarimex.foundation3.xliff.splitmerge;

/**
 * Moves leading and trailing whitespace and tags of segments into whitespace parts.
 */
public interface SimplifierCallback {

    void simplifySegments(SimplifiedSegments simplifiedSegments);
}
