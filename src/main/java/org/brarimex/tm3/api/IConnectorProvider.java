/*
 * Maps a connection description to a connector and reports which connection-info subclasses it
 * accepts.
 */
package org.brarimex.tm3.api;

import java.util.Set;

public interface IConnectorProvider
{
    Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses();

    IConnector getConnector( ConnectionInfo connectionInfo ) throws TmException;
}
