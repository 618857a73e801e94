/*
 * Holds a server description that extends ServerInfo with WFA-specific details: a glossary flag,
 * TM and glossary names, a user name, a workgroup, a Type and a vltm flag. Every added field is
 * set only through plain setters after construction. The two constructors leave them at their
 * defaults: both booleans false, everything else null. equals and hashCode each cover the
 * superclass state plus all seven added fields, so the two stay consistent whenever any field
 * changes.
 */
package org.brarimex.tm3.wfa;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

public class WfaServerInfo extends ServerInfo {

  private static final long serialVersionUID = 1L;

  // extra WF-specific info
  public enum Type {
    /**
     * The four kinds a server can report; _type starts out null, and equals treats two null types
     * as equal.
     */
    STANDARD, SHARED, SPECIFIC, WFA
  };

  private boolean _glossary = false;
  private String _tmName = null;
  private String _glossaryName = null;
  private String _userName = null;
  private String _workgroup;

  private Type _type;
  private boolean _vltm = false;

  public WfaServerInfo() {
    super();
  }

  /**
   * Passes name, locales and version on to ServerInfo; every field declared here keeps its default
   * until one of the setters runs.
   */
  public WfaServerInfo(String name, Locale source, Locale target, String version) {
    super(name, source, target, version);
  }

  /**
   * Asks the superclass first, so the base fields must match before any field here is compared;
   * the exact class check then rejects subclasses, and each nullable String field treats two nulls
   * as equal.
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
    WfaServerInfo other = (WfaServerInfo) obj;
    if (_glossary != other._glossary) {
      return false;
    }
    if (_glossaryName == null) {
      if (other._glossaryName != null) {
        return false;
      }
    } else if (!_glossaryName.equals(other._glossaryName)) {
      return false;
    }
    if (_tmName == null) {
      if (other._tmName != null) {
        return false;
      }
    } else if (!_tmName.equals(other._tmName)) {
      return false;
    }
    if (_type != other._type) {
      return false;
    }
    if (_userName == null) {
      if (other._userName != null) {
        return false;
      }
    } else if (!_userName.equals(other._userName)) {
      return false;
    }
    if (_vltm != other._vltm) {
      return false;
    }
    if (_workgroup == null) {
      if (other._workgroup != null) {
        return false;
      }
    } else if (!_workgroup.equals(other._workgroup)) {
      return false;
    }
    return true;
  }

  public String getGlossaryName() {
    return _glossaryName;
  }

  public String getTmName() {
    return _tmName;
  }

  public Type getType() {
    return _type;
  }

  public String getUserName() {
    return _userName;
  }

  public String getWorkgroup() {
    return _workgroup;
  }

  /**
   * Starts from the superclass hash and folds in every field that equals compares, so equal
   * objects always hash alike; 1231 and 1237 are the values Boolean.hashCode gives for true and
   * false.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (_glossary ? 1231 : 1237);
    result = prime * result + (_glossaryName == null ? 0 : _glossaryName.hashCode());
    result = prime * result + (_tmName == null ? 0 : _tmName.hashCode());
    result = prime * result + (_type == null ? 0 : _type.hashCode());
    result = prime * result + (_userName == null ? 0 : _userName.hashCode());
    result = prime * result + (_vltm ? 1231 : 1237);
    result = prime * result + (_workgroup == null ? 0 : _workgroup.hashCode());
    return result;
  }

  public boolean isGlossary() {
    return _glossary;
  }

  public boolean isVltm() {
    return _vltm;
  }

  public void setGlossary(boolean glossary) {
    this._glossary = glossary;
  }

  public void setGlossaryName(String resourceName) {
    this._glossaryName = resourceName;
  }

  public void setTmName(String tmName) {
    this._tmName = tmName;
  }

  public void setType(Type resourceType) {
    this._type = resourceType;
  }

  public void setUserName(String userName) {
    this._userName = userName;
  }

  public void setVltm(boolean vltm) {
    this._vltm = vltm;
  }

  public void setWorkgroup(String workgroup) {
    this._workgroup = workgroup;
  }

}
