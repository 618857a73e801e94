/*
 * Carries the Solr-side settings that TM connections share: batch sizes for import, export and
 * rollback, a keep-history flag and a session key. A new instance starts at 1000 for import, 100
 * for export and rollback, with history on and no session. initSession creates a random UUID key,
 * stores it and returns it, and the key stays until setSessionKey or another initSession replaces
 * it. equals and hashCode extend the superclass versions with all five fields.
 */
package org.brarimex.tm3.solr.tm.model;

import java.util.UUID;

import org.brarimex.tm3.api.TmConnectionInfo;

public abstract class BaseSolrTmConnectionInfo extends TmConnectionInfo {

    private static final int DEFAULT_IMPORT_BATCH_SIZE = 1000;

    private static final int DEFAULT_EXPORT_BATCH_SIZE = 100;

    private static final int DEFAULT_ROLLBACK_BATCH_SIZE = 100;

    private static final long serialVersionUID = 1L;

    /**
     * The batch-size setters store any int as given, and no range is checked here.
     */
    private int _importBatchSize = DEFAULT_IMPORT_BATCH_SIZE;

    private int _exportBatchSize = DEFAULT_EXPORT_BATCH_SIZE;

    private int _rollbackBatchSize = DEFAULT_ROLLBACK_BATCH_SIZE;

    private boolean _keepHistory = true;

    private String _sessionKey = null;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This is an exact class match, so an instance of one subclass never equals an instance of
        // another subclass, even with equal fields.
        if (getClass() != obj.getClass())
            return false;
        BaseSolrTmConnectionInfo other = (BaseSolrTmConnectionInfo) obj;
        if (_exportBatchSize != other._exportBatchSize)
            return false;
        if (_importBatchSize != other._importBatchSize)
            return false;
        if (_keepHistory != other._keepHistory)
            return false;
        if (_rollbackBatchSize != other._rollbackBatchSize)
            return false;
        if (_sessionKey == null) {
            if (other._sessionKey != null)
                return false;
        } else if (!_sessionKey.equals(other._sessionKey))
            return false;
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
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (_keepHistory ? 1231 : 1237);
        result = prime * result + _rollbackBatchSize;
        result = prime * result + ((_sessionKey == null) ? 0 : _sessionKey.hashCode());
        return result;
    }

    /**
     * Each call yields a fresh key, so two calls give different keys. The key takes part in equals
     * and hashCode, so an instance put in a hash set or map before this call is no longer found
     * under its new hash.
     */
    public String initSession() {
        return _sessionKey = UUID.randomUUID().toString();
    }

    public boolean isKeepHistory() {
        return _keepHistory;
    }

    public void setExportBatchSize(final int exportBatchSize) {
        _exportBatchSize = exportBatchSize;
    }

    public void setImportBatchSize(final int importBatchSize) {
        _importBatchSize = importBatchSize;
    }

    public void setKeepHistory(final boolean keepHistory) {
        _keepHistory = keepHistory;
    }

    public void setRollbackBatchSize(final int rollbackBatchSize) {
        _rollbackBatchSize = rollbackBatchSize;
    }

    public void setSessionKey(final String sessionKey) {
        _sessionKey = sessionKey;
    }

}
