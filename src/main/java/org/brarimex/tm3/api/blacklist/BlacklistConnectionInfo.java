/*
 * Adds a read-only flag to the shared connection info and includes that flag in equality and
 * hashing.
 */
package org.brarimex.tm3.api.blacklist;

import org.brarimex.tm3.api.ConnectionInfo;

/**
 * Base of the blacklist connection infos.
 */
public abstract class BlacklistConnectionInfo extends ConnectionInfo {

  private static final long serialVersionUID = 1L;

  private boolean _readOnly;

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) && _readOnly == ((BlacklistConnectionInfo) obj)._readOnly;
  }

  @Override
  public int hashCode() {
    // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
    return 31 * super.hashCode() + (_readOnly ? 1231 : 1237);
  }

  public boolean isReadOnly() {
    return _readOnly;
  }
}
