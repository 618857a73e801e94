/*
 * Tracks connection state for a connector, where a non-null server info means connected. connect
 * calls the subclass's connectInternal only when not yet connected and stores what it returns.
 * disconnect calls disconnectInternal only when connected, and clears the server info even if that
 * call throws. reconnect chains the two, and assertConnection turns a missing server info into an
 * I/O exception.
 */
package org.brarimex.tm3.commonlayer.impl;

import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;

/**
 * The Class AbstractConnector.
 */
public abstract class AbstractConnector implements IConnector {

    /**
     * Instantiates a new abstract connector.
     *
     * @param connectionInfo
     *        the connection info
     */
    protected AbstractConnector(ConnectionInfo connectionInfo) {
        // A connector cannot exist without connection info, so a null argument fails at
        // construction.
        if (connectionInfo == null) {
            throw new RuntimeException(Messages.getString("AbstractConnector.2")); //$NON-NLS-1$
        }
        _connectionInfo = connectionInfo;
    }

    @Override
    public void assertConnection() throws TmIoException {
        if (getServerInfo() == null) {
            throw new TmIoException(Messages.getString("AbstractConnector.3")); //$NON-NLS-1$
        }
    }

    @Override
    public final void connect() throws TmException {
        if (getServerInfo() != null) {
            return;
        }
        // If connectInternal throws, the server info stays null, so the connector stays
        // disconnected and connect can be retried.
        setServerInfo(connectInternal());
    }

    @Override
    public final void disconnect() {
        if (getServerInfo() == null) {
            return;
        }
        try {
            disconnectInternal();
        } finally {
            // Clearing in finally leaves the connector marked disconnected even when
            // disconnectInternal fails.
            setServerInfo(null);
        }
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return _connectionInfo;
    }

    @Override
    public ServerInfo getServerInfo() {
        return _serverInfo;
    }

    @Override
    public void reconnect() throws TmException {
        // Because disconnect does nothing when not connected, reconnect on a fresh connector
        // simply connects.
        disconnect();
        connect();
    }

    /**
     * Sets the server info.
     *
     * @param serverInfo
     *        the new server info
     */
    protected void setServerInfo(ServerInfo serverInfo) {
        _serverInfo = serverInfo;
    }

    /**
     * Connect internal.
     *
     * @return the server info
     *
     * @throws TmException
     *         the tm exception
     */
    protected abstract ServerInfo connectInternal() throws TmException;

    /**
     * Disconnect internal.
     */
    protected abstract void disconnectInternal();

    /**
     * The connectionInfo.
     */
    private ConnectionInfo _connectionInfo;

    /**
     * The serverInfo.
     */
    private ServerInfo _serverInfo;

}
