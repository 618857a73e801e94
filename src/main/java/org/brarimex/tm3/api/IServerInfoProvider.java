/*
 * Exposes a connection info together with its server info as a pair.
 */
package org.brarimex.tm3.api;

public interface IServerInfoProvider
{
    ConnectionInfo getConnectionInfo();

    ServerInfo getServerInfo();
}
