package org.brarimex.foundation3.importer;

/**
 * A reader that parses its input on a background thread and tells listeners how it goes.
 */
public interface BackgroundReader {

    void registerListener(BackgroundReaderListener listener);

    void unregisterListener(BackgroundReaderListener listener);

    /**
     * Parses the whole input without handing out items and returns what an import would find.
     */
    ImportStatistics validateImport();
}
