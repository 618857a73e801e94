/*
 * Enumerates the four ways a TXLF file can be split.
 */
package org.brarimex.tm3.xliff.tools.splitter;

public enum SplitMethod {
    SPLIT_BY_SEGMENTS, SPLIT_BY_TUS, SPLIT_BY_WORDS, SPLIT_TO_PARTS,
}
