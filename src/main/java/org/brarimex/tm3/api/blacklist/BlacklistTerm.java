/*
 * Represents one blacklist entry: a text in a locale with optional suggestion strings, plus
 * creation and modification dates and users, case-match and fuzzy flags, and blacklist, project
 * and server names. Every constructor ends in the five-argument one, and the two that take no id
 * generate a random UUID string for it. All fields are plain mutable properties with no
 * validation.
 */
package org.brarimex.tm3.api.blacklist;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.brarimex.foundation.locale.Locale;

public class BlacklistTerm implements Serializable {
  private static final long serialVersionUID = 1L;

  private String _blacklistName;

  /**
   * Boolean rather than boolean, so null means the flag was never set; the same holds for the
   * fuzzy flag.
   */
  private Boolean _caseMatch;

  private Date _creationDate;

  private String _creationUser;

  private Boolean _fuzzy;

  private String _id;

  private Locale _locale;

  private Date _modificationDate;

  private String _modificationUser;

  private String _projectName;

  private String _serverName;

  /**
   * Alternative texts for the blacklisted text. Both the getter and the setter pass this array by
   * reference, so callers share and can change it.
   */
  private String[] _suggestions;

  private String _text;

  public BlacklistTerm() {
  }

  /**
   * Copies the id, text, suggestions, locale, blacklist name, the four audit fields and the
   * case-match flag. The fuzzy flag, project name and server name stay null in the copy. The
   * suggestions array and the Date objects are shared with the source term, so changing one of
   * them changes it in both terms.
   */
  public BlacklistTerm(BlacklistTerm term) {
    this(term.getId(), term.getText(), term.getSuggestions(), term.getLocale(), term.getBlacklistName());

    setCreationDate(term.getCreationDate());
    setModificationDate(term.getModificationDate());
    setCreationUser(term.getCreationUser());
    setModificationUser(term.getModificationUser());
    setCaseMatch(term.getCaseMatch());
  }

  public BlacklistTerm(String text, Locale locale) {
    // Each call draws a fresh random UUID, so two terms built from the same text and locale still
    // get different ids.
    this(UUID.randomUUID().toString(), text, null, locale, null);
  }

  public BlacklistTerm(String id, String text, Locale locale) {
    this(id, text, null, locale, null);
  }

  public BlacklistTerm(String id, String text, String[] suggestions, Locale locale) {
    this(id, text, suggestions, locale, null);
  }

  /**
   * All other constructors lead here. The suggestions and the blacklist name may be null, and no
   * argument is checked.
   */
  public BlacklistTerm(String id, String text, String[] suggestions, Locale locale, String blacklistName) {
    _id = id;
    _text = text;
    _suggestions = suggestions;
    _locale = locale;
    _blacklistName = blacklistName;
  }

  public BlacklistTerm(String text, String[] suggestions, Locale locale) {
    this(UUID.randomUUID().toString(), text, suggestions, locale, null);
  }

  public String getBlacklistName() {
    return _blacklistName;
  }

  public Boolean getCaseMatch() {
    return _caseMatch;
  }

  public Date getCreationDate() {
    return _creationDate;
  }

  public String getCreationUser() {
    return _creationUser;
  }

  public Boolean getFuzzy() {
    return _fuzzy;
  }

  public String getId() {
    return _id;
  }

  public Locale getLocale() {
    return _locale;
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

  public String[] getSuggestions() {
    return _suggestions;
  }

  public String getText() {
    return _text;
  }

  public void setBlacklistName(String blacklistName) {
    _blacklistName = blacklistName;
  }

  public void setCaseMatch(Boolean caseMatch) {
    _caseMatch = caseMatch;
  }

  public void setCreationDate(Date creationDate) {
    _creationDate = creationDate;
  }

  public void setCreationUser(String creationUser) {
    _creationUser = creationUser;
  }

  public void setFuzzy(Boolean fuzzy) {
    _fuzzy = fuzzy;
  }

  public void setId(String id) {
    _id = id;
  }

  public void setLocale(Locale locale) {
    _locale = locale;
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

  public void setSuggestions(String[] suggestions) {
    _suggestions = suggestions;
  }

  public void setText(String text) {
    _text = text;
  }
}
