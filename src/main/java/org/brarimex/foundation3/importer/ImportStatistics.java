package org.brarimex.foundation3.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * Counters of one import or of its validation run: items read, items fit to import, items ignored,
 * the position reached, the error of each rejected item and a fatal parse error.
 */
public class ImportStatistics {

    private int _currentItem;

    private final List<String> _errorCauses = new ArrayList<String>();

    private int _ignoredCount;

    private int _itemsToImportCount;

    private String _parseException;

    private int _totalCount;

    public void addErrorCause(String errorCause) {
        _errorCauses.add(errorCause);
    }

    public int getCurrentItem() {
        return _currentItem;
    }

    /**
     * A copy, in the order the causes were added; empty when no item was rejected.
     */
    public String[] getErrorCauses() {
        return _errorCauses.toArray(new String[_errorCauses.size()]);
    }

    public int getItemsToImportCount() {
        return _itemsToImportCount;
    }

    /**
     * The message of the error that stopped the parse, or null.
     */
    public String getParseException() {
        return _parseException;
    }

    public int getTotalCount() {
        return _totalCount;
    }

    public void incrementCurrentItem() {
        _currentItem++;
    }

    public void incrementIgnoredCount() {
        _ignoredCount++;
    }

    public void incrementItemsToImportCount() {
        _itemsToImportCount++;
    }

    public void incrementItemsToImportCount(int count) {
        _itemsToImportCount += count;
    }

    public void incrementTotalCount() {
        _totalCount++;
    }

    public void incrementTotalCount(int total) {
        _totalCount += total;
    }

    public void resetCurrentItem() {
        _currentItem = 0;
    }

    /**
     * Clears every counter, the error causes and the parse error.
     */
    public void resetStatistics() {
        _currentItem = 0;
        _ignoredCount = 0;
        _itemsToImportCount = 0;
        _totalCount = 0;
        _errorCauses.clear();
        _parseException = null;
    }

    public void setParseException(String parseException) {
        _parseException = parseException;
    }
}
