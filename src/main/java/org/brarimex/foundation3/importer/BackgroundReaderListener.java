package org.brarimex.foundation3.importer;

public interface BackgroundReaderListener {

    /**
     * @return true to cancel the import
     */
    boolean handleEvent(ImportStatistics importStatistics, BackgroundReaderListenerEnum readerEnum);
}
