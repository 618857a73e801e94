package org.brarimex.foundation3.importer;

/**
 * What a background reader reports: one more item reached, or one more item rejected.
 */
public enum BackgroundReaderListenerEnum {
    INCREMENT_CURRENT, ERROR_CAUSE
}
