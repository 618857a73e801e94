/*
 * Pairs the path of a pre-modified TXLF file with the path of its post-modified counterpart.
 */
package org.brarimex.tm3.xliff.tools.historyinserter;

public record FilePair(String txlfFile, String updatedTxlfFile) {
}
