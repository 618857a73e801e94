/*
 * Serializable holder that wraps a caller-supplied list of terms; the constructor and setResults
 * store the reference as given, without copying it.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.List;

public class TermsHolder<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> _terms;

    public TermsHolder(List<T> terms) {
	_terms = terms;
    }

    public List<T> getResults() {
	return _terms;
    }

    public void setResults(List<T> terms) {
	_terms = terms;
    }
}
