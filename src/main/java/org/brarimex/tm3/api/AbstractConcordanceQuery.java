/*
 * Keeps the settings of a concordance search on top of the shared settings in BaseQuery: the
 * search text, an offset, a filter of type T and several matching flags. The no-argument
 * constructor starts the match location at SOURCE. The copy constructor passes the base fields to
 * BaseQuery's copy constructor and copies the fields declared here itself. equals and hashCode
 * combine BaseQuery's checks with every field here except _distinguishEntryAttributes. Queries
 * that differ only in that flag are therefore equal and get the same hash code.
 */
package org.brarimex.tm3.api;

public abstract class AbstractConcordanceQuery<T> extends BaseQuery {

    private boolean _caseSensitive;

    private boolean _exactMatch;

    private T _filter;

    private boolean _fixEquivRanges;

    private boolean _matchWholeWords;

    /**
     * Any int is accepted, including negative values, because setOffset does no range check.
     */
    private int _offset;

    private String _query;

    private boolean _distinguishEntryAttributes = false;

    public AbstractConcordanceQuery() {
        // SOURCE is only the starting value; setLocation in BaseQuery can change it later.
        super(QueryMatchLocation.SOURCE);
    }

    public AbstractConcordanceQuery(AbstractConcordanceQuery<T> query) {
        // BaseQuery's copy constructor takes maxResults, both locales, location, the acronym flag
        // and the metrics flag from the source query.
        super(query);
        this._caseSensitive = query._caseSensitive;
        this._matchWholeWords = query._matchWholeWords;
        this._offset = query._offset;
        this._query = query._query;
        this._exactMatch = query._exactMatch;
        this._fixEquivRanges = query._fixEquivRanges;
        // The filter is read through getFilter(), so a subclass override of that getter decides
        // what is copied. The reference it returns is shared between both queries, not cloned.
        this._filter = query.getFilter();
        this._distinguishEntryAttributes = query._distinguishEntryAttributes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // BaseQuery.equals already returns false for null or for a different runtime class, so obj
        // is known to be non-null here.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractConcordanceQuery<?> other = (AbstractConcordanceQuery<?>) obj;
        if (_caseSensitive != other._caseSensitive) {
            return false;
        }
        if (_exactMatch != other._exactMatch) {
            return false;
        }
        // A null filter only equals another null filter; otherwise T's own equals decides.
        if (_filter == null) {
            if (other._filter != null) {
                return false;
            }
        } else if (!_filter.equals(other._filter)) {
            return false;
        }
        if (_fixEquivRanges != other._fixEquivRanges) {
            return false;
        }
        if (_matchWholeWords != other._matchWholeWords) {
            return false;
        }
        if (_offset != other._offset) {
            return false;
        }
        if (_query == null) {
            if (other._query != null) {
                return false;
            }
        } else if (!_query.equals(other._query)) {
            return false;
        }
        return true;
    }

    public T getFilter() {
        return _filter;
    }

    public int getOffset() {
        return _offset;
    }

    public String getQuery() {
        return _query;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. The order of the
        // terms follows the field order in equals, and _distinguishEntryAttributes is left out in
        // both.
        result = prime * result + (_caseSensitive ? 1231 : 1237);
        result = prime * result + (_exactMatch ? 1231 : 1237);
        result = prime * result + (_filter == null ? 0 : _filter.hashCode());
        result = prime * result + (_fixEquivRanges ? 1231 : 1237);
        result = prime * result + (_matchWholeWords ? 1231 : 1237);
        result = prime * result + _offset;
        result = prime * result + (_query == null ? 0 : _query.hashCode());
        return result;
    }

    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public boolean isDistinguishEntryAttributes() {
        return _distinguishEntryAttributes;
    }

    public boolean isExactMatch() {
        return _exactMatch;
    }

    public boolean isFixEquivRanges() {
        return _fixEquivRanges;
    }

    public boolean isMatchWholeWords() {
        return _matchWholeWords;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this._caseSensitive = caseSensitive;
    }

    public void setDistinguishEntryAttributes(boolean distinguishEntryAttributes) {
        this._distinguishEntryAttributes = distinguishEntryAttributes;
    }

    public void setExactMatch(boolean exactMatch) {
        this._exactMatch = exactMatch;
    }

    public void setFilter(T filter) {
        this._filter = filter;
    }

    public void setFixEquivRanges(boolean fixEquivRanges) {
        this._fixEquivRanges = fixEquivRanges;
    }

    public void setMatchWholeWords(boolean matchWholeWords) {
        this._matchWholeWords = matchWholeWords;
    }

    public void setOffset(int offset) {
        this._offset = offset;
    }

    public void setQuery(String query) {
        this._query = query;
    }

}
