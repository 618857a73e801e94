package org.brarimex.foundation3.core.progress;

/**
 * Prints each message on System.err, so that standard output carries only the tool's results.
 * Calls without a message print nothing.
 */
public class CommandLineListener implements ProcessStatusListener {

    @Override
    public void listen(int entryCount, int percentage, String message) {
        if (message != null) {
            System.err.println(message);
        }
    }
}
