package org.brarimex.foundation3.core.progress;

import java.io.IOException;

/**
 * Progress callback. An IOException thrown by listen tells the process to stop (user cancel).
 */
public interface ProcessStatusListener {

    /**
     * @param entryCount entries processed so far (0 when not counted)
     * @param percentage percentage done, or -1 when unknown
     * @param message text to show, may be null
     */
    void listen(int entryCount, int percentage, String message) throws IOException;
}
