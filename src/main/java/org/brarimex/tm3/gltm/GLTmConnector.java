package org.brarimex.tm3.gltm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.LanguageDirection;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.gltm.remotetm.RemoteTmServer;

/**
 * The Class GLTmConnector.
 */
public class GLTmConnector extends AbstractConnector implements ITmConnector {

    /**
     * The Class GLTmConnectorProvider.
     */
    public static final class GLTmConnectorProvider implements IConnectorProvider {

        /**
         * Gets the connection info classes supported by this provider.
         */
        public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
            // Wrapped so callers cannot change the set of supported classes.
            Set<Class<? extends ConnectionInfo>> classes = new HashSet<Class<? extends ConnectionInfo>>();
            classes.add(GLTmConnectionInfo.class);
            return Collections.unmodifiableSet(classes);
        }

        /** {@inheritDoc} */
        @Override
        public ITmConnector getConnector(ConnectionInfo info) throws TmException {
            // Only GLTmConnectionInfo is accepted. The instanceof test alone already rejects null.
            if (info == null || !(info instanceof GLTmConnectionInfo)) {
                throw new TmException("huh?"); //$NON-NLS-1$
            }
            GLTmConnectionInfo glinfo = ((GLTmConnectionInfo) info);
            // The connector is given the connection URL, which includes the workgroup id appended
            // when it has one.
            return new GLTmConnector(glinfo, new RemoteTmServer(glinfo.getConfiguration(), glinfo.getName(),
                    glinfo.isSecondary()), glinfo.getConnectionUrl());
        }
    }

    private RemoteTmServer _target;
    private String _url;

    /**
     * Instantiates a new glTM connector.
     * 
     * @param info
     *            the info
     * @param target
     *            the target
     * @param url
     *            the full URL to use in connecting
     */
    private GLTmConnector(GLTmConnectionInfo info, RemoteTmServer target, String url) {
        super(info);
        _target = target;
        _url = url;
    }

    /**
     * Close session; does nothing.
     */
    public void closeSession() {
    }

    /**
     * Gets the browser.
     */
    public ITmBrowser getBrowser() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the exporter.
     */
    public ITmExporter getExporter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the importer.
     */
    public ITmImporter getImporter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the searcher.
     */
    public ITmSearcher getSearcher() {
        return new GLTmSearcher(this);
    }

    /**
     * Gets the target.
     * 
     * @return the target
     */
    public RemoteTmServer getTarget() {
        return _target;
    }

    /**
     * Gets the translation memory updater.
     */
    public ITmUpdater getUpdater() {
        return new GLTmUpdater(this);
    }

    /**
     * Open session; no session is created.
     */
    public String openSession(String sessionComment) throws TmException {
        // No session id is issued; callers get null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void reconnect() throws TmException {
        getTarget().reconnect();
    }

    /** {@inheritDoc} */
    @Override
    protected ServerInfo connectInternal() throws TmException {
        RemoteTmServer target = getTarget();
        GLTmConnectionInfo connectionInfo = (GLTmConnectionInfo) getConnectionInfo();
        String url = getUrl();
        String adminPassword = connectionInfo.getAdminPassword();
        String tmPassword = connectionInfo.getCleanerPassword();

        // When both passwords are set, the admin password wins and the TM password is not used.
        if (StringUtils.isNotBlank(adminPassword) || StringUtils.isNotBlank(tmPassword)) {
            // connect to base url first if adminPassword or cleanPassword exists
            // and then switch mode
            String baseUrl = GLTmConnectionInfo.stripWorkgroupId(url);
            target.connect(baseUrl);
            if (StringUtils.isNotBlank(adminPassword)) {
                // switch to admin mode
                target.switchToAdmin(adminPassword);
            }
            else {
                // switch to read-write mode with the TM password
                target.setTmReadWrite(tmPassword);
                // If the TM password did not grant read-write access, the connector reconnects
                // with the full URL. This happens only when that URL differs from the base URL,
                // meaning it has a workgroup part. Otherwise the base connection is kept.
                if (!target.isTmReadWrite() && !baseUrl.equals(url)) {
                    // if not readWrite, we got connected to the base URL;
                    // disconnect and connect to the real URL
                    target.disconnect();
                    target.connect(url);
                }
            }
        }
        else {
            target.connect(url);
        }

        // Read only after a connection exists. The server info's read-only flag comes from
        // isTmReadWrite at this point.
        LanguageDirection lang = getTarget().getTmLanguages();
        return new GLServerInfo(target.getTmName(), lang.getSource(), lang.getTarget(),
                target.getServerVersion(), target.isAdmin(), target.isTmReadWrite(), target.getWorkgroupId());
    }

    /**
     * Gets the url.
     * 
     * @return the url
     */
    private String getUrl() {
        return _url;
    }

    /** {@inheritDoc} */
    @Override
    protected void disconnectInternal() {
        getTarget().disconnect();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUpdateable() {
        // False until a connection has produced server info. It is also false when either the
        // server or the connection info is read-only.
        return getServerInfo() != null
                && getConnectionInfo() != null
                && !getServerInfo().isReadOnly()
                && !((TmConnectionInfo) getConnectionInfo()).isReadOnly();
    }

    @Override
    public boolean isMt() {
        return false;
    }
}
