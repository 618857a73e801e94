/*
 * Adds segment-level matching flags and a list of values of type T to the shared query settings in
 * BaseQuery. The values list is created on first use by initVal, and addValue, addValues and
 * getValues all go through it. As a result, getValues never returns null, even after
 * setValues(null). Concrete subclasses must supply iterator(), because this abstract class
 * declares Iterable<String> without implementing it.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base query class used for segment level queries.
 *
 */
public abstract class AbstractSegmentQuery<T> extends BaseQuery implements Iterable<String> {

    private boolean _caseMatch;

    private boolean _fuzzy;

    private boolean _markCaseDiffFuzzy;

    private List<T> _values;

    public AbstractSegmentQuery() {
        super(QueryMatchLocation.SOURCE);
    }

    public AbstractSegmentQuery(AbstractSegmentQuery<T> q) {
        super(q);

        this._fuzzy = q.isFuzzy();
        // q.getValues() returns q's own list (and creates an empty one on q if it had none). The
        // copy therefore shares that list with q, and values added through either query show up in
        // both.
        this._values = q.getValues();
        this._markCaseDiffFuzzy = q.isMarkCaseDiffFuzzy();
        this._caseMatch = q.isCaseMatch();
    }

    public void addValue(T value) {
        initVal().add(value);
    }

    public void addValues(Collection<T> values) {
        // Appends in the iteration order of the given collection; duplicates are kept because the
        // backing store is a List.
        initVal().addAll(values);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        AbstractSegmentQuery<?> other = (AbstractSegmentQuery<?>) obj;

        if (_caseMatch != other._caseMatch) {
            return false;
        }
        if (_fuzzy != other._fuzzy) {
            return false;
        }
        if (_markCaseDiffFuzzy != other._markCaseDiffFuzzy) {
            return false;
        }
        // The list is compared as stored. A query whose list initVal has not yet created differs
        // from a query holding an empty list.
        if (_values == null) {
            if (other._values != null) {
                return false;
            }
        } else if (!_values.equals(other._values)) {
            return false;
        }
        return true;
    }

    public List<T> getValues() {
        return initVal();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (_caseMatch ? 1231 : 1237);
        result = prime * result + (_fuzzy ? 1231 : 1237);
        result = prime * result + (_markCaseDiffFuzzy ? 1231 : 1237);
        // A missing list contributes 0 and an empty ArrayList contributes 1, which matches the
        // equality rule above.
        result = prime * result + (_values == null ? 0 : _values.hashCode());
        return result;
    }

    public boolean isFuzzy() {
        return _fuzzy;
    }

    public boolean isMarkCaseDiffFuzzy() {
        return _markCaseDiffFuzzy;
    }

    public boolean isCaseMatch() {
        return _caseMatch;
    }

    public void setCaseMatch(boolean caseMatch) {
        this._caseMatch = caseMatch;
    }

    public void setFuzzy(boolean fuzzy) {
        this._fuzzy = fuzzy;
    }

    public void setMarkCaseDiffFuzzy(boolean markCaseDiffFuzzy) {
        this._markCaseDiffFuzzy = markCaseDiffFuzzy;
    }

    public void setValues(List<T> values) {
        // The list is stored by reference, and later changes by the caller are visible to this
        // query.
        this._values = values;
    }

    private List<T> initVal() {
        if (_values == null) {
            // An initial capacity of 3 only sizes the first backing array; the list still grows as
            // needed.
            _values = new ArrayList<T>(3);
        }
        return _values;
    }

}
