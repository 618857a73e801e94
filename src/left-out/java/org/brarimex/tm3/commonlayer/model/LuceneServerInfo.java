/*
 * Extends the base server description with a project short code, repository type, repository
 * version and short code, and makes equality and hashing cover these four values on top of the
 * inherited ones. The constructor passes name, locales and version to the superclass and stores
 * the rest, and the getters return them unchanged.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

public class LuceneServerInfo extends ServerInfo {

  private static final long serialVersionUID = 1L;

  private String _projectShortCode;

  private String _repositoryType;

  private int _repositoryVersion;

  private String _shortCode;

  public LuceneServerInfo(String name, Locale sourceLocale, Locale targetLocale, String version, String shortCode,
                          String projectShortCode, String repositoryType, int repositoryVersion) {
    super(name, sourceLocale, targetLocale, version);
    _shortCode = shortCode;
    _projectShortCode = projectShortCode;
    _repositoryType = repositoryType;
    _repositoryVersion = repositoryVersion;
  }

  /**
   * Inherited fields are checked first through super.equals, then the exact runtime class, so an
   * instance of a subclass never equals an instance of this class. Each string field is compared
   * null-safely, which means two null values count as equal.
   */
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
    LuceneServerInfo other = (LuceneServerInfo) obj;
    if (_projectShortCode == null) {
      if (other._projectShortCode != null) {
        return false;
      }
    } else if (!_projectShortCode.equals(other._projectShortCode)) {
      return false;
    }
    if (_repositoryType == null) {
      if (other._repositoryType != null) {
        return false;
      }
    } else if (!_repositoryType.equals(other._repositoryType)) {
      return false;
    }
    if (_repositoryVersion != other._repositoryVersion) {
      return false;
    }
    if (_shortCode == null) {
      return other._shortCode == null;
    }
    return _shortCode.equals(other._shortCode);
  }

  public String getProjectShortCode() {
    return _projectShortCode;
  }

  public String getRepositoryType() {
    return _repositoryType;
  }

  public int getRepositoryVersion() {
    return _repositoryVersion;
  }

  public String getShortCode() {
    return _shortCode;
  }

  /**
   * Starts from super.hashCode and folds in the same four fields that equals compares, using the
   * 31-multiplier pattern. A null string contributes 0, so two instances with all four fields null
   * differ only by the inherited hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (_projectShortCode == null ? 0 : _projectShortCode.hashCode());
    result = prime * result + (_repositoryType == null ? 0 : _repositoryType.hashCode());
    result = prime * result + _repositoryVersion;
    result = prime * result + (_shortCode == null ? 0 : _shortCode.hashCode());
    return result;
  }
}
