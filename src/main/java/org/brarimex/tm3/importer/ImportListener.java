package org.brarimex.tm3.importer;

import java.io.IOException;

/**
 *  The interface listener.
 */
public interface ImportListener
{
    /**
     * Listen.
     *
     * @param n the n
     * @param max the max
     * @param message the message
     * @throws IOException Signals that an I/O exception has occurred.
     */
    void listen(int n, int max, String message) throws IOException;
}
