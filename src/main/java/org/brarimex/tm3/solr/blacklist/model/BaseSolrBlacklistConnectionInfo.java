/*
 * Extends the blacklist connection details with an import batch size and an export batch size,
 * defaulting to 1000 and 100, and includes both in equality and hashing on top of the parent's
 * fields.
 */
package org.brarimex.tm3.solr.blacklist.model;

import org.brarimex.tm3.api.blacklist.BlacklistConnectionInfo;

/**
 * Solr blacklist connection details
 */
public class BaseSolrBlacklistConnectionInfo extends BlacklistConnectionInfo {
	private static final long serialVersionUID = -2972503833573172180L;

	/**
	 * Default import batch size
	 */
	private static final int DEFAULT_IMPORT_BATCH_SIZE = 1000;

	/**
	 * Default export batch size
	 */
	private static final int DEFAULT_EXPORT_BATCH_SIZE = 100;

	private int _importBatchSize = DEFAULT_IMPORT_BATCH_SIZE;

	private int _exportBatchSize = DEFAULT_EXPORT_BATCH_SIZE;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Exact class comparison runs after the parent check, so a subclass instance never equals
		// a base instance even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		BaseSolrBlacklistConnectionInfo other = (BaseSolrBlacklistConnectionInfo) obj;
		if (_exportBatchSize != other._exportBatchSize) {
			return false;
		}
		if (_importBatchSize != other._importBatchSize) {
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

	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeding from the parent's hash keeps hashCode consistent with equals, which also defers
		// to the parent first.
		int result = super.hashCode();
		result = prime * result + _exportBatchSize;
		result = prime * result + _importBatchSize;
		return result;
	}

	public void setExportBatchSize(int exportBatchSize) {
		_exportBatchSize = exportBatchSize;
	}

	/**
	 * No range check, so zero or negative sizes are stored as given.
	 */
	public void setImportBatchSize(int importBatchSize) {
		_importBatchSize = importBatchSize;
	}
}
