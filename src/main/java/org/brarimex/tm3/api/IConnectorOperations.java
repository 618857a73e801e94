package org.brarimex.tm3.api;

/**
 * Interface providing functions for establishing and managing connections to the server.
 */
public interface IConnectorOperations {

    /**
     * Sends simple request to server and retrieves validation response.
     * This method is useful for checking object integrity (eg: credentials, availability of resources etc).
     * @throws TmIoException if the connection fails
     */
    void assertConnection() throws TmIoException;

    /**
     * Attempts to make the connection to the tm.
     * 
     * @throws TmException if connection fails
     */
    void connect() throws TmException;

    /**
     * Shuts down the connection and closes any resources.
     * Usually called when connection is no longer required.
     */
    void disconnect();

    /**
     * Re-establishes the connection to the tm.
     * 
     * @throws TmException if unable to reconnect
     */
    void reconnect() throws TmException;   

}
