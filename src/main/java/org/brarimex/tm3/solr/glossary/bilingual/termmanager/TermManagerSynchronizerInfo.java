/*
 * Connection and format settings for synchronizing a glossary with Term Manager, built from a
 * connection string. Identity covers the export format, credentials, project codes and url; the
 * blacklist callback does not affect equals or hashCode.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.glossary.GlossarySynchronizerInfo;
import org.brarimex.tm3.commonlayer.util.ConnectionString;

public final class TermManagerSynchronizerInfo extends GlossarySynchronizerInfo {

  private static final long serialVersionUID = 1L;

  /**
   * Optional; it stays null unless set and is excluded from equals and hashCode.
   */
  private TermManagerBlacklistSynchronizationCallback _blacklistSynchronizationCallback;
  /**
   * JSON unless changed with setExportFormat.
   */
  private TermManagerExportFormat _exportFormat = TermManagerExportFormat.JSON;
  private String _password;
  /**
   * Starts empty; the constructor adds the project from the connection string, and more can be
   * appended.
   */
  private List<String> _projectShortCodes = new ArrayList<String>();
  private String _url;
  private String _username;

  /**
   * Creates a synchronizer info from a Term Manager connection url.
   *
   * @param url
   *          the Term Manager url
   *
   * @throws TmURIParseException
   */
  public TermManagerSynchronizerInfo(String url) throws TmURIParseException {
    // The parsed project is added even when null. A null user or a null base url makes the setters
    // throw TmURIParseException, but a null password is accepted.
    ConnectionString cs = ConnectionString.newTmgrInstance().fromText(url);
    addProjectShortCode(cs.getProject());
    setUsername(cs.getUser());
    setPassword(cs.getPassword());
    setUrl(cs.toBaseUrl(false, ConnectionString.ConnectionStringContext.NONE));
  }

  public void addProjectShortCode(String projectShortCode) {
    getProjectShortCodes().add(projectShortCode);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    // get class hierarchy right
    if (getClass() != obj.getClass()) {
      return false;
    }

    TermManagerSynchronizerInfo other = (TermManagerSynchronizerInfo) obj;
    if (_exportFormat != other._exportFormat) {
      return false;
    }

    if (_password == null) {
      if (other._password != null) {
        return false;
      }
    } else if (!_password.equals(other._password)) {
      return false;
    }

    if (_projectShortCodes == null) {
      if (other._projectShortCodes != null) {
        return false;
      }
    } else if (!_projectShortCodes.equals(other._projectShortCodes)) {
      return false;
    }

    if (_url == null) {
      if (other._url != null) {
        return false;
      }
    } else if (!_url.equals(other._url)) {
      return false;
    }

    if (_username == null) {
      if (other._username != null) {
        return false;
      }
    } else if (!_username.equals(other._username)) {
      return false;
    }

    return true;
  }

  public TermManagerBlacklistSynchronizationCallback getBlacklistSynchronizationCallback() {
    return _blacklistSynchronizationCallback;
  }

  public TermManagerExportFormat getExportFormat() {
    return _exportFormat;
  }

  public String getPassword() {
    return _password;
  }

  public List<String> getProjectShortCodes() {
    return _projectShortCodes;
  }

  public String getUrl() {
    return _url;
  }

  public String getUsername() {
    return _username;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_exportFormat == null) ? 0 : _exportFormat.hashCode());
    result = prime * result + ((_password == null) ? 0 : _password.hashCode());
    result = prime * result + ((_projectShortCodes == null) ? 0 : _projectShortCodes.hashCode());
    result = prime * result + ((_url == null) ? 0 : _url.hashCode());
    result = prime * result + ((_username == null) ? 0 : _username.hashCode());
    return result;
  }

  /**
   * Replacing the callback does not change equality or the hash code.
   */
  public void setBlacklistSynchronizationCallback(
      TermManagerBlacklistSynchronizationCallback blacklistSynchronizationCallback) {
    _blacklistSynchronizationCallback = blacklistSynchronizationCallback;
  }

  public void setExportFormat(TermManagerExportFormat exportFormat) {
    _exportFormat = exportFormat;
  }

  public void setPassword(String password) {
    _password = password;
  }

  /**
   * Null is rejected. A single trailing slash is removed, so "a/b/" becomes "a/b" while "a//"
   * becomes "a/".
   */
  public void setUrl(String url) throws TmURIParseException {
    if (url == null) {
      throw new TmURIParseException(Messages.getString("TermManagerSynchronizerInfo.0")); //$NON-NLS-1$
    }

    _url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
  }

  /**
   * Null is rejected; empty strings are accepted.
   */
  public void setUsername(String username) throws TmURIParseException {
    if (username == null) {
      throw new TmURIParseException(Messages.getString("TermManagerSynchronizerInfo.1")); //$NON-NLS-1$
    }

    _username = username;
  }

}
