/*
 * Concordance query typed on SearchFilter; the copy constructor leaves copying to the superclass.
 */
package org.brarimex.tm3.api;

public class TmConcordanceQuery extends AbstractConcordanceQuery<SearchFilter> {

    public TmConcordanceQuery() {
	super();
    }

    public TmConcordanceQuery(TmConcordanceQuery query) {
	super(query);
    }
}
