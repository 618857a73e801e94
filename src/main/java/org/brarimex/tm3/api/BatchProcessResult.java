package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the counts, an optional error, the error messages, the process ID and the execution times
 * by name for one batch run. Only the no-argument constructor leaves the execution-time map null.
 */
public class BatchProcessResult implements Serializable {

    /** Persistent Classes needs a Serial Version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Field to hold the number of items committed.
     */
    private int _committedItems;

    /**
     * Field to hold an exception if an error occurred in during batch processing.
     */
    private TmException _error;

    /**
     * Field to hold any errors messages generated during batch processing.
     */
    private List<String> _errorMessages;

    /**
     * Field to hold the number of items processed.
     */
    private int _processedItems;

    /**
     * Field to hold the ID of the process executed on the server.
     */
    private String _processId;

    /**
     * Field containing the execution times of the batch process, keyed by name.
     */
    private Map<String, ExecutionTime> _executionTimes;

    /**
     * Plain vanilla constructor.
     */
    public BatchProcessResult() {
        // default constructor
    }

    /**
     * Constructor to initialize the processed and committed items and an error if applicable.
     * 
     * @param processedItems The number of items processed.
     * @param committedItems The number of items committed.
     * @param error An exception thrown if an error occurred.
     */
    public BatchProcessResult(int processedItems, int committedItems, TmException error) {
        // Passes null for the messages and the process ID. The full constructor still creates an
        // empty execution-time map.
        this(processedItems, committedItems, error, null, null);
    }

    /**
     * Constructor to initialize the processed and committed items and an error if applicable.
     * 
     * @param processedItems The number of items processed.
     * @param committedItems The number of items committed.
     * @param error An exception thrown if an error occurred.
     * @param errorMessages List of any errors generated during batch processing.
     */
    public BatchProcessResult(int processedItems, int committedItems, TmException error,
            List<String> errorMessages) {
        this(processedItems, committedItems, error, errorMessages, null);
    }

    /**
     * Constructor to initialize the processed and committed items and an error if applicable.
     * 
     * @param processedItems The number of items processed.
     * @param committedItems The number of items committed.
     * @param error An exception thrown if an error occurred.
     * @param errorMessages List of any errors generated during batch processing.
     * @param processId The unique process ID of the batch process sent to the server.
     */
    public BatchProcessResult(int processedItems, int committedItems, TmException error,
            List<String> errorMessages, String processId) {
        super();
        _processedItems = processedItems;
        _committedItems = committedItems;
        _error = error;
        _errorMessages = errorMessages;
        _processId = processId;
        // Every constructor except the no-argument one ends here, so only a default-constructed
        // instance starts with a null map.
        _executionTimes = new HashMap<String, ExecutionTime>();
    }

    /**
     * Adds the specified error message to the list of errors.
     * 
     * @param errorMessage One error message.
     */
    public void addErrorMessage(String errorMessage) {
        // The list may be null when it was never supplied or was set to null. The list given to a
        // constructor or setter is stored as is, so a message added here also appears in that
        // caller's list.
        if (_errorMessages == null) {
            // preallocate space for error messages to minimize re-allocations and memory-copying later on
            _errorMessages = new ArrayList<String>(200);
        }

        _errorMessages.add(errorMessage);
    }

    /**
     * This covers the no-argument constructor and setExecutionTimes(null). A repeated name
     * replaces the earlier entry.
     */
    public void addExecutionTime(String name, ExecutionTime execution) {
        if (_executionTimes == null) {
            _executionTimes = new HashMap<String, ExecutionTime>();
        }
        _executionTimes.put(name, execution);
    }

    /**
     * Return the number of items committed.
     * 
     * @return _committedItems The number of items committed.
     */
    public int getCommittedItems() {
        return _committedItems;
    }

    /**
     * Return the exception thrown during batch processing.
     * 
     * @return _error Exception thrown if an error occurred.
     */
    public TmException getError() {
        return _error;
    }

    /**
     * Return the list of errors generated during batch processing.
     * 
     * @return the list of errors generated during batch processing.
     */
    public List<String> getErrorMessages() {
        // Returns null when no list was supplied and no message was added.
        return _errorMessages;
    }

    /**
     * Returns the execution times.
     * 
     * @return Execution times by Action.
     */
    public Map<String, ExecutionTime> getExecutionTimes() {
        return _executionTimes;
    }

    /**
     * Return the number of items processed.
     * 
     * @return _processedItems The number of items processed.
     */
    public int getProcessedItems() {
        return _processedItems;
    }

    /**
     * @return Returns the process ID of the batch job executed on the server.
     */
    public String getProcessId() {
        return _processId;
    }

    /**
     * Sets the execution times.
     * 
     * @param executionTimes Execution times by Action.
     */
    public void setExecutionTimes(Map<String, ExecutionTime> executionTimes) {
        // The map is stored by reference. Null is accepted, and addExecutionTime then creates a
        // fresh map.
        _executionTimes = executionTimes;
    }

    /**
     * Sets the number of items committed.
     * 
     * @param committedItems Number of items committed.
     */
    public void setCommittedItems(int committedItems) {
        _committedItems = committedItems;
    }

    /**
     * Sets the exception thrown during batch processing.
     * 
     * @param error Exception thrown while processing.
     */
    public void setError(TmException error) {
        _error = error;
    }

    /**
     * Sets the list of error messages.
     * 
     * @param errorMessages The list of errors generated during batch processing.
     */
    public void setErrorMessages(List<String> errorMessages) {
        _errorMessages = errorMessages;
    }

    /**
     * Sets the number of items processed.
     * 
     * @param processedItems Number of items processed.
     */
    public void setProcessedItems(int processedItems) {
        _processedItems = processedItems;
    }

    /**
     * @param processId The process ID of the batch job executed on the server.
     */
    public void setProcessId(String processId) {
        _processId = processId;
    }
}
