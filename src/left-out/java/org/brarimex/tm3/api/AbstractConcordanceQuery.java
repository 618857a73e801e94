/*
 * Carries the settings of a concordance search over a generic filter type T: query text, offset,
 * case, whole-word, exact-match and equivalence-range flags, plus a filter object. A new instance
 * matches on the source side, and the copy constructor clones it field by field. Equality and
 * hashing cover every one of these fields on top of what BaseQuery contributes, so two queries
 * with identical settings act as the same key in hash-based collections.
 */
package org.brarimex.tm3.api;

public abstract class AbstractConcordanceQuery<T> extends BaseQuery {

	private boolean _caseSensitive;
	private boolean _exactMatch;
	private T _filter;
	private boolean _fixEquivRanges;
	private boolean _matchWholeWords;
	private int _offset;
	private String _query;

	public AbstractConcordanceQuery() {
		super(QueryMatchLocation.SOURCE);
	}

	/**
	 * Copies each field; the filter is assigned by reference through getFilter, so the copy and
	 * the original share one filter object.
	 */
	public AbstractConcordanceQuery(AbstractConcordanceQuery<T> query) {
		super(query);
		_caseSensitive = query._caseSensitive;
		_matchWholeWords = query._matchWholeWords;
		_offset = query._offset;
		_query = query._query;
		_exactMatch = query._exactMatch;
		_fixEquivRanges = query._fixEquivRanges;
		_filter = query.getFilter();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		// Requires the exact same runtime class, so a subclass instance never equals a base or
		// sibling instance even with identical settings; the cast below relies on this check.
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
		// Mixes the same seven fields that equals compares, using a multiplier of 31, 1231/1237
		// for true/false as Boolean.hashCode does, and 0 for null. This keeps equal queries at
		// equal hash codes, so a field added to one method must be added to the other.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (_caseSensitive ? 1231 : 1237);
		result = prime * result + (_exactMatch ? 1231 : 1237);
		result = prime * result + ((_filter == null) ? 0 : _filter.hashCode());
		result = prime * result + (_fixEquivRanges ? 1231 : 1237);
		result = prime * result + (_matchWholeWords ? 1231 : 1237);
		result = prime * result + _offset;
		result = prime * result + ((_query == null) ? 0 : _query.hashCode());
		return result;
	}

	public boolean isCaseSensitive() {
		return _caseSensitive;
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
		_caseSensitive = caseSensitive;
	}

	public void setExactMatch(boolean exactMatch) {
		_exactMatch = exactMatch;
	}

	public void setFilter(T filter) {
		_filter = filter;
	}

	public void setFixEquivRanges(boolean fixEquivRanges) {
		_fixEquivRanges = fixEquivRanges;
	}

	public void setMatchWholeWords(boolean matchWholeWords) {
		_matchWholeWords = matchWholeWords;
	}

	public void setOffset(int offset) {
		_offset = offset;
	}

	public void setQuery(String query) {
		_query = query;
	}
}
