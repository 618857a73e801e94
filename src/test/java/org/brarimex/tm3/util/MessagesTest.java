/*
 * Checks message lookup: a known key returns its text, and an unknown key comes back wrapped in
 * exclamation marks.
 */
package org.brarimex.tm3.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void knownKeyGivesItsTextAndMissingKeyIsMarked() {
        assertEquals("Could not open the remote response stream.", Messages.getString("RmiUtils.0"));
        assertEquals("!RmiUtils.99!", Messages.getString("RmiUtils.99"));
    }
}
