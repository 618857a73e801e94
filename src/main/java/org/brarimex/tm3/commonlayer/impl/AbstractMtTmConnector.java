/*
 * Base for machine-translation connectors built on the shared connection lifecycle. It reports
 * itself as MT and not updateable, and treats sessions as no-ops. It refuses exporter, importer,
 * updater and browser requests with UnsupportedOperationException.
 */
package org.brarimex.tm3.commonlayer.impl;

import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;

/**
 * The Class AbstractMtTmConnector.
 */
public abstract class AbstractMtTmConnector extends AbstractConnector implements ITmConnector {

    /**
     * Instantiates a new abstract mt tm connector.
     *
     * @param connectionInfo the connection info
     */
    protected AbstractMtTmConnector(TmConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public void closeSession() {
        // Stub implementation is OK
    }

    /**
     * Each of these four component getters throws unless a subclass overrides it, so this base
     * class never hands out a component.
     */
    public ITmExporter getExporter() {
        throw new UnsupportedOperationException();
    }

    public ITmImporter getImporter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITmUpdater getUpdater() {
        throw new UnsupportedOperationException();
    }

    public ITmBrowser getBrowser() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null as the session id, and closeSession likewise does nothing, so no session state
     * is kept.
     */
    public String openSession(String sessionComment) throws TmException {
        // Stub implementation is OK
        return null;
    }

    @Override
    public boolean isUpdateable() {
        return false;
    }

    @Override
    public boolean isMt() {
        return true;
    }
}
