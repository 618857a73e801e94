/*
 * Yields analysis documents one at a time and reports how many there are.
 */
package org.brarimex.tm3.analyzer;

public interface DocumentIterator {

    int getDocumentCount();

    boolean hasNext();

    AnalysisDocument next();
}
