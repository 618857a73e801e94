package org.brarimex.foundation3.xliff.randomaccess;

/**
 * PRE_PARSE reads the file and records positions; PARSE serves a given byte range.
 */
public enum RandomAccessInputStreamType {
    PRE_PARSE,
    PARSE
}
