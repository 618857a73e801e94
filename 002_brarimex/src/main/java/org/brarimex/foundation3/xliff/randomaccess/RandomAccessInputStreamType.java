package org.brarimex.foundation3.xliff.randomaccess;

/**
 * PRE_PARSE reads the whole file and records positions; PARSE serves a byte range given to the
 * stream.
 */
public enum RandomAccessInputStreamType {
    PRE_PARSE,
    PARSE
}
