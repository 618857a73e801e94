/*
 * Extends a glossary connection description with Solr settings: export, import and rollback batch
 * sizes, and a session key that initSession fills with a random UUID string. equals and hashCode
 * build on the inherited versions and add all four fields, so two infos match only when the base
 * fields, each batch size and the session key agree.
 */
package org.brarimex.tm3.solr.glossary.info;

import java.io.Serializable;
import java.util.UUID;

import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;

public abstract class AbstractSolrGlossaryConnectionInfo extends GlossaryConnectionInfo implements Serializable {

  private static final int DEFAULT_EXPORT_BATCH_SIZE = 100;
  private static final int DEFAULT_IMPORT_BATCH_SIZE = 1000;
  private static final int DEFAULT_ROLLBACK_BATCH_SIZE = 100;

  private static final long serialVersionUID = -2761368094309609761L;

  private int _exportBatchSize = DEFAULT_EXPORT_BATCH_SIZE;

  private int _importBatchSize = DEFAULT_IMPORT_BATCH_SIZE;

  private int _rollbackBatchSize = DEFAULT_ROLLBACK_BATCH_SIZE;

  /**
   * Stays null until initSession or setSessionKey runs; a null key equals only another null key.
   */
  private String _sessionKey = null;

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    // getClass is used rather than instanceof, so instances of two different subclasses are never
    // equal, even with identical fields.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AbstractSolrGlossaryConnectionInfo other = (AbstractSolrGlossaryConnectionInfo) obj;
    if (_exportBatchSize != other._exportBatchSize) {
      return false;
    }
    if (_importBatchSize != other._importBatchSize) {
      return false;
    }
    if (_rollbackBatchSize != other._rollbackBatchSize) {
      return false;
    }
    if (_sessionKey == null) {
      if (other._sessionKey != null) {
        return false;
      }
    } else if (!_sessionKey.equals(other._sessionKey)) {
      return false;
    }
    return true;
  }

  public int getExportBatchSize() {
    return _exportBatchSize;
  }

  public int getImportBatchSize() {
    return _importBatchSize;
  }

  public int getRollbackBatchSize() {
    return _rollbackBatchSize;
  }

  public String getSessionKey() {
    return _sessionKey;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + _exportBatchSize;
    result = prime * result + _importBatchSize;
    result = prime * result + _rollbackBatchSize;
    // Example: with the default sizes and no session key, the result is
    // (((h*31+100)*31+1000)*31+100)*31, where h is the inherited hash.
    result = prime * result + ((_sessionKey == null) ? 0 : _sessionKey.hashCode());
    return result;
  }

  /**
   * Each call replaces any earlier key, which changes equals and hashCode, so don't start a
   * session on an info while it sits in a hash-based collection.
   */
  public String initSession() {
    _sessionKey = UUID.randomUUID().toString();
    return _sessionKey;
  }

  /**
   * The batch-size setters store any int, zero or negative included, without checking it.
   */
  public void setExportBatchSize(int exportBatchSize) {
    _exportBatchSize = exportBatchSize;
  }

  public void setImportBatchSize(int importBatchSize) {
    _importBatchSize = importBatchSize;
  }

  public void setRollbackBatchSize(int rollbackBatchSize) {
    _rollbackBatchSize = rollbackBatchSize;
  }

  public void setSessionKey(String sessionKey) {
    _sessionKey = sessionKey;
  }
}
