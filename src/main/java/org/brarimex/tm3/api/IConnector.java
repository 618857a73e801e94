package org.brarimex.tm3.api;

/**
 * The Connector interface. It extends the Server Info Interface and Connector Operations Interface.
 */
public interface IConnector extends IServerInfoProvider, IConnectorOperations  {

    /**
     * Gets a boolean indicating whether the connector is able to update
     * resources.
     * 
     * @return true if connector can update.
     */
    boolean isUpdateable();

}
