/*
 * Models one glossary entry: a source and target text with their locales, plus audit data (users,
 * dates), a metadata map, per-side attribute lists and per-side status strings. Every constructor
 * chains into the seventeen-argument one, which replaces null collections with fresh empty ones.
 * Equality and hashing cover only the linguistic content (texts, locales, attributes, metadata,
 * statuses), so two terms with different ids, glossaries or dates can be equal. Several fields
 * (case match, entry attributes, main flag, project and server name) are reachable only through
 * setters and are not carried by the copy constructor.
 */
package org.brarimex.tm3.api.glossary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ConcordanceMatch;
import org.brarimex.tm3.api.ConcordanceMatchProvider;

public class Term implements Serializable, ConcordanceMatchProvider {

  /**
   * Generated once when the class loads, so its value differs on every JVM start; none of the
   * constructors use it.
   */
  public static final String DEFAULT_ID = UUID.randomUUID().toString();
  private static final long serialVersionUID = -8418685984086721581L;

  /**
   * Set only through setCaseMatch; no constructor assigns it and it plays no part in equals or
   * hashCode.
   */
  private Boolean _caseMatch;
  private ConcordanceMatch _concordanceMatch;
  private Date _creationDate;
  private String _creationUser;
  /**
   * Unlike the source and target attribute lists, this stays null until setEntryAttributes is
   * called.
   */
  private List<TermAttribute> _entryAttributes;
  private Boolean _fuzzy;
  private String _glossaryName;
  private String _id;
  /**
   * Starts as FALSE for every new instance, including copies, since no constructor takes it.
   */
  private Boolean _main = Boolean.FALSE;
  private Map<GlossaryField, String> _metadata;
  private Date _modificationDate;
  private String _modificationUser;
  private String _projectName;

  private String _serverName;
  private String _source;
  private List<TermAttribute> _sourceAttributes;
  private Locale _sourceLocale;
  private String _sourceStatus;
  private String _target;

  private List<TermAttribute> _targetAttributes;

  private Locale _targetLocale;
  private String _targetStatus;

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  public Term(String source, Locale sourceLocale, String target, Locale targetLocale) {

    // Each call draws a fresh random id, so two terms built from the same arguments get different
    // ids yet still compare equal.
    this(UUID.randomUUID().toString(), source, sourceLocale, target, targetLocale, null, null, null);
  }

  public Term(String source, Locale sourceLocale, String target, Locale targetLocale,
              Map<GlossaryField, String> metadata, List<TermAttribute> sourceAttributes, List<TermAttribute> targetAttributes) {

    this(UUID.randomUUID().toString(), source, sourceLocale, target, targetLocale, metadata, sourceAttributes,
        targetAttributes);
  }

  /**
   * Leaves both status strings null.
   */
  public Term(String id, String glossaryName, Boolean fuzzy, String source, Locale sourceLocale, String target,
              Locale targetLocale, String creationUser, Date creationDate, String modificationUser, Date modificationDate,
              Map<GlossaryField, String> metadata, List<TermAttribute> sourceAttributes, List<TermAttribute> targetAttributes,
              ConcordanceMatch concordanceMatch) {

    this(id, glossaryName, fuzzy, source, sourceLocale, target, targetLocale, creationUser, creationDate, modificationUser,
        modificationDate, metadata, sourceAttributes, targetAttributes, concordanceMatch, null, null);
  }

  /**
   * Stores every argument by reference; only the three collections get a default when null.
   */
  public Term(String id, String glossaryName, Boolean fuzzy, String source, Locale sourceLocale, String target,
              Locale targetLocale, String creationUser, Date creationDate, String modificationUser, Date modificationDate,
              Map<GlossaryField, String> metadata, List<TermAttribute> sourceAttributes, List<TermAttribute> targetAttributes,
              ConcordanceMatch concordanceMatch, String sourceStatus, String targetStatus) {

    _id = id;

    _glossaryName = glossaryName;

    _fuzzy = fuzzy;

    _source = source;
    _sourceLocale = sourceLocale;

    _target = target;
    _targetLocale = targetLocale;

    _creationUser = creationUser;
    _creationDate = creationDate;

    _modificationUser = modificationUser;
    _modificationDate = modificationDate;

    _concordanceMatch = concordanceMatch;

    _sourceStatus = sourceStatus;
    _targetStatus = targetStatus;

    // Replacing null with an empty collection means the getters return a non-null value right
    // after construction, so callers can add entries without a null check; a later setter call can
    // still store null.
    if (metadata != null) {
      _metadata = metadata;
    } else {
      _metadata = new HashMap<GlossaryField, String>();
    }

    if (sourceAttributes != null) {
      _sourceAttributes = sourceAttributes;
    } else {
      _sourceAttributes = new ArrayList<TermAttribute>();
    }

    if (targetAttributes != null) {
      _targetAttributes = targetAttributes;
    } else {
      _targetAttributes = new ArrayList<TermAttribute>();
    }
  }

  /**
   * Glossary name, fuzzy flag, users, dates, concordance match and statuses are all left null.
   */
  public Term(String id, String source, Locale sourceLocale, String target, Locale targetLocale,
              Map<GlossaryField, String> metadata, List<TermAttribute> sourceAttributes, List<TermAttribute> targetAttributes) {

    this(id, null, null, source, sourceLocale, target, targetLocale, null, null, null, null, metadata, sourceAttributes,
        targetAttributes, null, null, null);
  }

  /**
   * Copies field references, so the copy shares the same metadata map and attribute lists as the
   * original, and a change through one shows in the other. Case match, entry attributes, project
   * name and server name are not copied and the main flag resets to FALSE. A null argument throws
   * NullPointerException.
   */
  public Term(Term term) {
    this(term.getId(), term.getGlossaryName(), term.getFuzzy(), term.getSource(), term.getSourceLocale(), term.getTarget(),
        term.getTargetLocale(), term.getCreationUser(), term.getCreationDate(), term.getModificationUser(),
        term.getModificationDate(), term.getMetadata(), term.getSourceAttributes(), term.getTargetAttributes(),
        term.getConcordanceMatch(), term.getSourceStatus(), term.getTargetStatus());
  }

  /**
   * Requires the exact same class, so a subclass instance never equals a Term. Each of the nine
   * compared fields treats two nulls as equal and null versus non-null as unequal.
   */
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

    Term other = (Term) obj;

    // A null map (possible only after setMetadata(null)) is not equal to an empty map.
    if (_metadata == null) {
      if (other._metadata != null) {
        return false;
      }
    } else if (!_metadata.equals(other._metadata)) {
      return false;
    }

    if (_source == null) {
      if (other._source != null) {
        return false;
      }
    } else if (!_source.equals(other._source)) {
      return false;
    }

    if (_sourceAttributes == null) {
      if (other._sourceAttributes != null) {
        return false;
      }
    } else if (!_sourceAttributes.equals(other._sourceAttributes)) {
      return false;
    }

    if (_sourceLocale == null) {
      if (other._sourceLocale != null) {
        return false;
      }
    } else if (!_sourceLocale.equals(other._sourceLocale)) {
      return false;
    }

    if (_target == null) {
      if (other._target != null) {
        return false;
      }
    } else if (!_target.equals(other._target)) {
      return false;
    }

    if (_targetAttributes == null) {
      if (other._targetAttributes != null) {
        return false;
      }
    } else if (!_targetAttributes.equals(other._targetAttributes)) {
      return false;
    }

    if (_targetLocale == null) {
      if (other._targetLocale != null) {
        return false;
      }
    } else if (!_targetLocale.equals(other._targetLocale)) {
      return false;
    }

    if (_sourceStatus == null) {
      if (other._sourceStatus != null) {
        return false;
      }
    } else if (!_sourceStatus.equals(other._sourceStatus)) {
      return false;
    }

    if (_targetStatus == null) {
      if (other._targetStatus != null) {
        return false;
      }
    } else if (!_targetStatus.equals(other._targetStatus)) {
      return false;
    }

    return true;
  }

  // -------------------------------------------------------------------------
  // Public methods
  // -------------------------------------------------------------------------

  public Boolean getCaseMatch() {
    return _caseMatch;
  }

  /**
   * Satisfies ConcordanceMatchProvider; the value comes from the constructor or
   * setConcordanceMatch and may be null.
   */
  @Override
  public ConcordanceMatch getConcordanceMatch() {
    return _concordanceMatch;
  }

  public Date getCreationDate() {
    return _creationDate;
  }

  public String getCreationUser() {
    return _creationUser;
  }

  public List<TermAttribute> getEntryAttributes() {
    return _entryAttributes;
  }

  public Boolean getFuzzy() {
    return _fuzzy;
  }

  public String getGlossaryName() {
    return _glossaryName;
  }

  public String getId() {
    return _id;
  }

  public Boolean getMain() {
    return _main;
  }

  /**
   * Returns the stored map, so editing it changes this term's equals and hashCode results.
   */
  public Map<GlossaryField, String> getMetadata() {
    return _metadata;
  }

  public Date getModificationDate() {
    return _modificationDate;
  }

  public String getModificationUser() {
    return _modificationUser;
  }

  public String getProjectName() {
    return _projectName;
  }

  public String getServerName() {
    return _serverName;
  }

  // -------------------------------------------------------------------------
  // Getters and setters
  // -------------------------------------------------------------------------

  public String getSource() {
    return _source;
  }

  public List<TermAttribute> getSourceAttributes() {
    return _sourceAttributes;
  }

  public Locale getSourceLocale() {
    return _sourceLocale;
  }

  public String getSourceStatus() {
    return _sourceStatus;
  }

  public String getTarget() {
    return _target;
  }

  public List<TermAttribute> getTargetAttributes() {
    return _targetAttributes;
  }

  public Locale getTargetLocale() {
    return _targetLocale;
  }

  public String getTargetStatus() {
    return _targetStatus;
  }

  /**
   * Uses exactly the fields compared in equals, keeping the two consistent. Because the metadata
   * and attribute collections are mutable and hashed, changing them after the term is put into a
   * hash-based collection leaves it under a stale hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each field folds in as result = 31 * result + fieldHash with int wraparound, a null field
    // contributing 0.
    result = prime * result + ((_metadata == null) ? 0 : _metadata.hashCode());
    result = prime * result + ((_source == null) ? 0 : _source.hashCode());
    result = prime * result + ((_sourceAttributes == null) ? 0 : _sourceAttributes.hashCode());
    result = prime * result + ((_sourceLocale == null) ? 0 : _sourceLocale.hashCode());
    result = prime * result + ((_sourceStatus == null) ? 0 : _sourceStatus.hashCode());
    result = prime * result + ((_target == null) ? 0 : _target.hashCode());
    result = prime * result + ((_targetAttributes == null) ? 0 : _targetAttributes.hashCode());
    result = prime * result + ((_targetLocale == null) ? 0 : _targetLocale.hashCode());
    result = prime * result + ((_targetStatus == null) ? 0 : _targetStatus.hashCode());
    return result;
  }

  public void setCaseMatch(Boolean caseMatch) {
    _caseMatch = caseMatch;
  }

  public void setConcordanceMatch(ConcordanceMatch concordanceMatch) {
    _concordanceMatch = concordanceMatch;
  }

  public void setCreationDate(Date creationDate) {
    _creationDate = creationDate;
  }

  public void setCreationUser(String creationUser) {
    _creationUser = creationUser;
  }

  public void setEntryAttributes(List<TermAttribute> entryAttributes) {
    _entryAttributes = entryAttributes;
  }

  public void setFuzzy(Boolean fuzzy) {
    _fuzzy = fuzzy;
  }

  public void setGlossaryName(String glossaryName) {
    _glossaryName = glossaryName;
  }

  public void setId(String id) {
    _id = id;
  }

  public void setMain(Boolean main) {
    _main = main;
  }

  /**
   * Accepts null, unlike the constructors, which always store a non-null map.
   */
  public void setMetadata(Map<GlossaryField, String> metadata) {
    _metadata = metadata;
  }

  public void setModificationDate(Date modificationDate) {
    _modificationDate = modificationDate;
  }

  public void setModificationUser(String modificationUser) {
    _modificationUser = modificationUser;
  }

  public void setProjectName(String projectName) {
    _projectName = projectName;
  }

  public void setServerName(String serverName) {
    _serverName = serverName;
  }

  public void setSource(String source) {
    _source = source;
  }

  public void setSourceAttributes(List<TermAttribute> sourceAttributes) {
    _sourceAttributes = sourceAttributes;
  }

  public void setSourceLocale(Locale sourceLocale) {
    _sourceLocale = sourceLocale;
  }

  public void setSourceStatus(String sourceStatus) {
    _sourceStatus = sourceStatus;
  }

  public void setTarget(String target) {
    _target = target;
  }

  public void setTargetAttributes(List<TermAttribute> targetAttributes) {
    _targetAttributes = targetAttributes;
  }

  public void setTargetLocale(Locale targetLocale) {
    _targetLocale = targetLocale;
  }

  public void setTargetStatus(String targetStatus) {
    _targetStatus = targetStatus;
  }

  @Override
  public String toString() {
    // Shows only source and target, e.g. source "cat" and target "chat" print as "Term
    // [_source=cat, _target=chat]"; locales, id and the other fields are omitted.
    return "Term [_source=" + _source + ", _target=" + _target + "]";
  }
}
