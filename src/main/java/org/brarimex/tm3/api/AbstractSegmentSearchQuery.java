/*
 * Adds four boolean search flags for case matching, equivalence-range fixing, fuzzy search and
 * marking case differences as fuzzy on top of the shared query settings in BaseQuery. The copy
 * constructor copies the base settings first and then each flag. equals and hashCode both build on
 * the BaseQuery versions and add the same four flags, so equal queries hash alike. The setters
 * change a query in place, so a query used as a hash key must not be changed while it is stored.
 */
package org.brarimex.tm3.api;

/**
 * Base query class used for segment level queries.
 *
 */
public class AbstractSegmentSearchQuery extends BaseQuery {

    /**
     * These four flags are the only state this class adds, and equals and hashCode both cover all
     * of them.
     */
    private boolean _caseMatch;

    private boolean _fixEquivRanges;

    private boolean _fuzzySearchEnabled;

    private boolean _markCaseDiffFuzzy;

    /**
     * The location defaults to SOURCE and every flag starts false.
     */
    public AbstractSegmentSearchQuery() {
        super(QueryMatchLocation.SOURCE);
    }

    /**
     * super(q) copies the base fields shallowly, so both queries share the same locale objects; a
     * null q throws NullPointerException there.
     */
    public AbstractSegmentSearchQuery(AbstractSegmentSearchQuery q) {
        super(q);

        this._caseMatch = q.isCaseMatch();
        this._fixEquivRanges = q.isFixEquivRanges();
        this._fuzzySearchEnabled = q.isFuzzySearchEnabled();
        this._markCaseDiffFuzzy = q.isMarkCaseDiffFuzzy();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // BaseQuery.equals covers the null and class checks, so the cast below cannot fail.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        AbstractSegmentSearchQuery other = (AbstractSegmentSearchQuery) obj;

        if (_caseMatch != other._caseMatch) {
            return false;
        }
        if (_fixEquivRanges != other._fixEquivRanges) {
            return false;
        }
        if (_fuzzySearchEnabled != other._fuzzySearchEnabled) {
            return false;
        }
        if (_markCaseDiffFuzzy != other._markCaseDiffFuzzy) {
            return false;
        }

        // Reached only when the base fields and all four flags match.
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeded with the BaseQuery hash so that every field compared in equals contributes.
        int result = super.hashCode();
        // 1231 and 1237 match Boolean.hashCode for true and false.
        result = prime * result + (_caseMatch ? 1231 : 1237);
        result = prime * result + (_fixEquivRanges ? 1231 : 1237);
        result = prime * result + (_fuzzySearchEnabled ? 1231 : 1237);
        result = prime * result + (_markCaseDiffFuzzy ? 1231 : 1237);
        return result;
    }

    public boolean isCaseMatch() {
        return this._caseMatch;
    }

    public boolean isFixEquivRanges() {
        return _fixEquivRanges;
    }

    public boolean isFuzzySearchEnabled() {
        return this._fuzzySearchEnabled;
    }

    public boolean isMarkCaseDiffFuzzy() {
        return _markCaseDiffFuzzy;
    }

    public void setCaseMatch(boolean caseMatch) {
        this._caseMatch = caseMatch;
    }

    public void setFixEquivRanges(boolean fixEquivRanges) {
        this._fixEquivRanges = fixEquivRanges;
    }

    public void setFuzzySearchEnabled(boolean fuzzySearchEnabled) {
        this._fuzzySearchEnabled = fuzzySearchEnabled;
    }

    public void setMarkCaseDiffFuzzy(boolean markCaseDiffFuzzy) {
        this._markCaseDiffFuzzy = markCaseDiffFuzzy;
    }
}
