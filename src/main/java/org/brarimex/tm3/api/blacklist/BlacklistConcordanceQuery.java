/*
 * Holds the parameters of a concordance search over blacklist terms: a result offset and two
 * keyword strings on top of the BaseQuery state. The copy constructor, equals and hashCode all
 * cover these same three fields plus the base state. A new field has to be added to all three so
 * that equal queries still hash alike.
 */
package org.brarimex.tm3.api.blacklist;

import java.io.Serializable;

import org.brarimex.tm3.api.BaseQuery;
import org.brarimex.tm3.api.QueryMatchLocation;

/**
 * This class holds blacklist concordance query parameters.
 */
public class BlacklistConcordanceQuery extends BaseQuery implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The starting offset index within the result set for this request.
   */
  private int _offset;

  /**
   * The suggestion keywords from the concordance query.
   */
  private String _suggestionKeywords;

  /**
   * The text keywords from the concordance query.
   */
  private String _textKeywords;

  /**
   * Creates a BlacklistConcordanceQuery using the default constructor.
   */
  public BlacklistConcordanceQuery() {
    // A new query always matches at QueryMatchLocation.TARGET. The offset starts at 0 and both
    // keyword strings start as null.
    super(QueryMatchLocation.TARGET);
  }

  /**
   * Creates a BlacklistConcordanceQuery using existing {@code BlacklistConcordanceQuery} object.
   */
  public BlacklistConcordanceQuery(BlacklistConcordanceQuery q) {
    // Copies the BaseQuery state first, then the three local fields. The keyword strings are
    // shared references, which neither query can change because String is immutable.
    super(q);
    _offset = q.getOffset();
    _suggestionKeywords = q.getSuggestionKeywords();
    _textKeywords = q.getTextKeywords();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Base-class state is compared first. The exact-class check after it means an instance of a
    // subclass never equals a plain BlacklistConcordanceQuery.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    BlacklistConcordanceQuery other = (BlacklistConcordanceQuery) obj;
    if (_offset != other._offset)
      return false;
    // A null keyword string equals only another null one; otherwise String.equals compares them,
    // case-sensitively.
    if (_suggestionKeywords == null) {
      if (other._suggestionKeywords != null)
        return false;
    }
    else
      if (!_suggestionKeywords.equals(other._suggestionKeywords))
        return false;
    if (_textKeywords == null) {
      if (other._textKeywords != null)
        return false;
    }
    else
      if (!_textKeywords.equals(other._textKeywords))
        return false;
    return true;
  }

  public int getOffset() {
    return _offset;
  }

  public String getSuggestionKeywords() {
    return _suggestionKeywords;
  }

  public String getTextKeywords() {
    return _textKeywords;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from the BaseQuery hash and folds in each field with multiplier 31, a null string
    // adding 0. For example, base 1, offset 2 and both keywords null give 31*1+2=33, then
    // 31*33=1023, then 31*1023=31713.
    int result = super.hashCode();
    result = prime * result + _offset;
    result = prime * result + ((_suggestionKeywords == null) ? 0 : _suggestionKeywords.hashCode());
    result = prime * result + ((_textKeywords == null) ? 0 : _textKeywords.hashCode());
    return result;
  }

  /**
   * No range check is made, so a negative offset is stored as given.
   */
  public void setOffset(int offset) {
    _offset = offset;
  }

  public void setSuggestionKeywords(String suggestionKeywords) {
    _suggestionKeywords = suggestionKeywords;
  }

  public void setTextKeywords(String textKeywords) {
    _textKeywords = textKeywords;
  }
}
