/*
 * Carries the optional criteria of a glossary search: creation and modification date filters,
 * creation and modification users, and a map from glossary field to a string value. Every field
 * starts null, and the setters store references as given. The class is Serializable, so values
 * placed in it must also be serializable for serialization to succeed.
 */
package org.brarimex.tm3.api.glossary;

import java.io.Serializable;
import java.util.Map;

import org.brarimex.tm3.api.DateFilter;

public class GlossarySearchFilter implements Serializable {

  private static final long serialVersionUID = 1L;

  private DateFilter _creationDate;

  private String _creationUser;

  /**
   * Keyed by GlossaryField, so each field can carry at most one value.
   */
  private Map<GlossaryField, String> _metadata;

  private DateFilter _modificationDate;

  private String _modificationUser;

  public DateFilter getCreationDate() {
    return _creationDate;
  }

  public String getCreationUser() {
    return _creationUser;
  }

  public Map<GlossaryField, String> getMetadata() {
    return _metadata;
  }

  public DateFilter getModificationDate() {
    return _modificationDate;
  }

  public String getModificationUser() {
    return _modificationUser;
  }

  public void setCreationDate(DateFilter creationDate) {
    this._creationDate = creationDate;
  }

  public void setCreationUser(String creationUser) {
    this._creationUser = creationUser;
  }

  public void setMetadata(Map<GlossaryField, String> metadata) {
    this._metadata = metadata;
  }

  public void setModificationDate(DateFilter modificationDate) {
    this._modificationDate = modificationDate;
  }

  public void setModificationUser(String modificationUser) {
    this._modificationUser = modificationUser;
  }

}
