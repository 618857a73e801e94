package org.brarimex.tm3.api.glossary;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.api.ConnectionInfo;

/**
 * Base of the glossary connection infos: a read-only flag and the connector's extra settings.
 */
public abstract class GlossaryConnectionInfo extends ConnectionInfo {

  private static final long serialVersionUID = 1L;

  private transient Configuration _configuration;

  private boolean _readOnly;

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) && _readOnly == ((GlossaryConnectionInfo) obj)._readOnly;
  }

  /**
   * The extra settings of the connector; subclasses build them from their own fields.
   */
  public Configuration getConfiguration() {
    return _configuration;
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + (_readOnly ? 1231 : 1237);
  }

  public boolean isReadOnly() {
    return _readOnly;
  }

  public void setConfiguration(Configuration configuration) {
    _configuration = configuration;
  }
}
