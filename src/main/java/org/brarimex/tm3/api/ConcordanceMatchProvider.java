package org.brarimex.tm3.api;

/**
 * Simple interface returning a ConcordanceMatch object
 */
public interface ConcordanceMatchProvider {

    /**
     * @return a concordance match
     */
    public ConcordanceMatch getConcordanceMatch();
}
