/*
 * Declares a registry of connectors, each added or removed by its connection info. For every
 * registered connector it can return a component of type T and the server info, looked up by
 * connection info or by server info. It also keeps four locale acceptance levels, one each for
 * source reads, source writes, target reads and target writes. The connection and server lists can
 * throw TmException, but the single lookups declare no checked exception.
 */
package org.brarimex.tm3.api;

import java.util.List;

public interface IRepositoriesProvider< T > extends IConnectorOperations
{
    /**
     * The four levels are independent of one another, and each getter here pairs with the matching
     * setter further down.
     */
    LocaleAcceptanceLevel getSourceReadLocaleAcceptanceLevel();

    LocaleAcceptanceLevel getSourceWriteLocaleAcceptanceLevel();

    LocaleAcceptanceLevel getTargetReadLocaleAcceptanceLevel();

    LocaleAcceptanceLevel getTargetWriteLocaleAcceptanceLevel();

    boolean addConnector( ConnectionInfo connectionInfo ) throws TmException;

    /**
     * Component lookup is overloaded on connection info and on server info, and removeConnector is
     * overloaded the same way.
     */
    T getComponentProvider( ConnectionInfo connectionInfo );

    T getComponentProvider( ServerInfo serverInfo );

    List< ConnectionInfo > getConnectionInfos() throws TmException;

    ServerInfo getServerInfo( ConnectionInfo connectionInfo );

    List< ServerInfo > getServerInfos() throws TmException;

    boolean removeConnector( ConnectionInfo connectionInfo ) throws TmException;

    boolean removeConnector( ServerInfo serverInfo ) throws TmException;

    void setSourceReadLocaleAcceptanceLevel( LocaleAcceptanceLevel localeAcceptanceLevel );

    void setSourceWriteLocaleAcceptanceLevel( LocaleAcceptanceLevel localeAcceptanceLevel );

    void setTargetReadLocaleAcceptanceLevel( LocaleAcceptanceLevel localeAcceptanceLevel );

    void setTargetWriteLocaleAcceptanceLevel( LocaleAcceptanceLevel localeAcceptanceLevel );
}
