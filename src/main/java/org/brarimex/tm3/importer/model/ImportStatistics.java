package org.brarimex.tm3.importer.model;

/**
 * Counts a reader keeps while reading: every unit met, the units handed over for import, the
 * units ignored, and the parse failure that stopped the reading, if any.
 */
public class ImportStatistics {

	private int _totalCount;

	private int _itemsToImportCount;

	private int _ignoredCount;

	private String _parseException;

	public String getParseException() {
		return _parseException;
	}

	public synchronized void incrementIgnoredCount() {
		_ignoredCount++;
	}

	public synchronized void incrementItemsToImportCount() {
		_itemsToImportCount++;
	}

	public synchronized void incrementTotalCount() {
		_totalCount++;
	}

	public void setParseException(String parseException) {
		_parseException = parseException;
	}
}
