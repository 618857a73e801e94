package org.brarimex.tm3.importer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an import or of one batch: processed and committed counts, the error that stopped it
 * (fatal when the error handler says so) and the messages of the items skipped.
 */
public class ImportResult {

	private int _processedItems;

	private int _committedItems;

	private Exception _error;

	private boolean _fatalError;

	private List<String> _errorMessages = new ArrayList<String>();

	public void addErrorMessage(String errorMessage) {
		_errorMessages.add(errorMessage);
	}

	public int getCommittedItems() {
		return _committedItems;
	}

	public Exception getError() {
		return _error;
	}

	public List<String> getErrorMessages() {
		return _errorMessages;
	}

	public int getProcessedItems() {
		return _processedItems;
	}

	public boolean isFatalError() {
		return _fatalError;
	}

	public void setCommittedItems(int committedItems) {
		_committedItems = committedItems;
	}

	public void setError(Exception error) {
		_error = error;
	}

	/**
	 * A null list is kept as an empty one.
	 */
	public void setErrorMessages(List<String> errorMessages) {
		_errorMessages = (errorMessages == null) ? new ArrayList<String>() : new ArrayList<String>(errorMessages);
	}

	public void setFatalError(boolean fatalError) {
		_fatalError = fatalError;
	}

	public void setProcessedItems(int processedItems) {
		_processedItems = processedItems;
	}
}
