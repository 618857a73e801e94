package org.brarimex.tm3.api;

/**
 * Container class for keeping execution times.
 */
public class ExecutionTime {

    /**
     * Field to hold the action execution time as measured on the client.
     */
    private long _executionOnClient;

    /**
     * Field to hold the action execution time as measured on the server.
     */
    private long _executionOnServer;

    /**
     * Creates an Execution object with default values.
     */
    public ExecutionTime() {
        // -1 is the default for both times, set apart from any measured value of zero or more.
        _executionOnClient = -1;
        _executionOnServer = -1;
    }

    /**
     * Creates an Execution object with the specified execution times.
     * 
     * @param executionOnClient Execution time as measured on the client.
     * @param executionOnServer Execution time as measured on the server.
     */
    public ExecutionTime(final long executionOnClient,
            final long executionOnServer) {
        // Values are stored as given; negative values are not rejected.
        _executionOnClient = executionOnClient;
        _executionOnServer = executionOnServer;
    }

    /**
     * Returns the execution time of the processed action as measured on the client.
     * 
     * @return Execution time as measured on the client.
     */
    public long getExecutionOnClient() {
        return _executionOnClient;
    }

    /**
     * Returns the execution time of the processed action as measured on the server.
     * 
     * @return Execution time as measured on the server.
     */
    public long getExecutionOnServer() {
        return _executionOnServer;
    }

    /**
     * Sets the execution time as measured on the client.
     * 
     * @param executionOnClient Execution time.
     */
    public void setExecutionOnClient(final long executionOnClient) {
        _executionOnClient = executionOnClient;
    }

    /**
     * Sets the execution time as measured on the server.
     * 
     * @param executionOnServer Execution time.
     */
    public void setExecutionOnServer(final long executionOnServer) {
        _executionOnServer = executionOnServer;
    }
}
