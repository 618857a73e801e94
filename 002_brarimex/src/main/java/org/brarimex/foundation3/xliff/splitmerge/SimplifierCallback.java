package org.brarimex.foundation3.xliff.splitmerge;

/**
 * Moves leading and trailing whitespace and tags of the segments out into whitespace parts; see
 * {@link SimplifiedSegments}.
 */
public interface SimplifierCallback {

    void simplifySegments(SimplifiedSegments simplifiedSegments);
}
