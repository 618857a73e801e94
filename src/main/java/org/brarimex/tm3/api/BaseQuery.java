/*
 * Holds the settings every TM query shares: match location, maximum result count, source and
 * target accept locales, and the acronym and metrics flags. Subclasses start either from a
 * location or from another query, whose six fields are copied through their getters. Subclass
 * equals methods call equals here first, which rejects null and other runtime classes. equals
 * compares location, maxResults, the acronym flag and both locales but not _provideMetrics.
 * hashCode uses only location, maxResults and the locales, a subset of what equals compares, so
 * equal queries still hash alike.
 */
package org.brarimex.tm3.api;

import org.brarimex.foundation.locale.Locale;

/**
 * Base class for TM queries where all query classes should derive from.
 */
public abstract class BaseQuery {

  /**
   * Starts as true and is only changed through the setter.
   */
  private boolean _ignoreAcronymMismatch = true;

  private QueryMatchLocation _location;

  /**
   * Defaults to 50; setMaxResults accepts any int without a range check.
   */
  private int _maxResults = 50;

  private boolean _provideMetrics = false;

  private Locale _sourceAcceptLocale;

  private Locale _targetAcceptLocale;

  public BaseQuery(BaseQuery q) {
    _maxResults = q.getMaxResults();
    _sourceAcceptLocale = q.getSourceAcceptLocale();
    _targetAcceptLocale = q.getTargetAcceptLocale();
    _location = q.getLocation();
    _ignoreAcronymMismatch = q.isIgnoreAcronymMismatch();
    _provideMetrics = q.isProvideMetrics();
  }

  public BaseQuery(QueryMatchLocation l) {
    // The location may be null; equals compares it by reference and hashCode counts null as 0.
    _location = l;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    BaseQuery other = (BaseQuery) obj;
    if (_location != other._location) {
      return false;
    }
    if (_maxResults != other._maxResults) {
      return false;
    }
    // The other query's flag is read through its getter, so a subclass override of
    // isIgnoreAcronymMismatch affects the comparison.
    if (_ignoreAcronymMismatch != other.isIgnoreAcronymMismatch()) {
      return false;
    }
    if (_sourceAcceptLocale == null) {
      if (other._sourceAcceptLocale != null) {
        return false;
      }
    } else if (!_sourceAcceptLocale.equals(other._sourceAcceptLocale)) {
      return false;
    }
    if (_targetAcceptLocale == null) {
      if (other._targetAcceptLocale != null) {
        return false;
      }
    } else if (!_targetAcceptLocale.equals(other._targetAcceptLocale)) {
      return false;
    }
    return true;
  }

  public QueryMatchLocation getLocation() {
    return _location;
  }

  public int getMaxResults() {
    return _maxResults;
  }

  public Locale getSourceAcceptLocale() {
    return _sourceAcceptLocale;
  }

  public Locale getTargetAcceptLocale() {
    return _targetAcceptLocale;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The acronym and metrics flags are left out here, and queries that differ only in them may
    // hash alike.
    result = prime * result + (_location == null ? 0 : _location.hashCode());
    result = prime * result + _maxResults;
    result = prime * result + (_sourceAcceptLocale == null ? 0
        : _sourceAcceptLocale.hashCode());
    result = prime * result + (_targetAcceptLocale == null ? 0
        : _targetAcceptLocale.hashCode());
    return result;
  }

  public boolean isIgnoreAcronymMismatch() {
    return _ignoreAcronymMismatch;
  }

  public boolean isProvideMetrics() {
    return _provideMetrics;
  }

  public void setIgnoreAcronymMismatch(boolean ignoreAcronymMismatch) {
    this._ignoreAcronymMismatch = ignoreAcronymMismatch;
  }

  public void setLocation(QueryMatchLocation location) {
    this._location = location;
  }

  public void setMaxResults(int maxResults) {
    this._maxResults = maxResults;
  }

  public void setProvideMetrics(boolean provideMetrics) {
    this._provideMetrics = provideMetrics;
  }

  public void setSourceAcceptLocale(Locale sourceAcceptLocale) {
    this._sourceAcceptLocale = sourceAcceptLocale;
  }

  public void setTargetAcceptLocale(Locale tergetAcceptLocale) {
    this._targetAcceptLocale = tergetAcceptLocale;
  }

}
