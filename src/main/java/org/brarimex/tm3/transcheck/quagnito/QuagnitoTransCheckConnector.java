/*
 * Connects a translation checker through the connector framework. The nested provider accepts only
 * QuagnitoTransCheckConnectionInfo and builds a connector from it. On connect, connectInternal
 * creates a TransCheck from the info's locales and config and reports those locales in the
 * ServerInfo; disconnect drops it. Checkers from getChecker reach the TransCheck through the
 * package-private getTransCheck, so it is null before connect and after disconnect.
 */
package org.brarimex.tm3.transcheck.quagnito;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.transcheck.ITransCheckConnector;
import org.brarimex.tm3.api.transcheck.ITransChecker;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.transcheck.TransCheck;
import org.brarimex.tm3.transcheck.Version;

@Deprecated
public class QuagnitoTransCheckConnector extends AbstractConnector implements ITransCheckConnector {

    public final static class QuagnitoTransCheckConnectorProvider implements IConnectorProvider {

        @Override
        public IConnector getConnector(ConnectionInfo connectionInfo) throws TmException {
            // A null info and an info of any other type both end with the same TmException
            // message.
            if (connectionInfo == null) {
                throw new TmException(Messages.getString("QuagnitoTransCheckConnector.0"));
            }

            if (connectionInfo instanceof QuagnitoTransCheckConnectionInfo) {
                return new QuagnitoTransCheckConnector((QuagnitoTransCheckConnectionInfo) connectionInfo);
            }

            throw new TmException(Messages.getString("QuagnitoTransCheckConnector.0"));
        }

        @Override
        public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
            // Returns a read-only, one-element set naming the only info type that getConnector
            // accepts.
            Set<Class<? extends ConnectionInfo>> classes = new HashSet<>();
            classes.add(QuagnitoTransCheckConnectionInfo.class);
            return Collections.unmodifiableSet(classes);
        }

    }

    private TransCheck _transCheck;

    private QuagnitoTransCheckConnector(QuagnitoTransCheckConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public ITransChecker getChecker() {
        // Each call returns a new checker bound to this connector; the checker shares the
        // connector's TransCheck rather than owning one.
        return new QuagnitoTransChecker(this);
    }

    @Override
    public boolean isUpdateable() {
        return false;
    }

    private void setTransCheck(TransCheck transCheck) {
        _transCheck = transCheck;
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        QuagnitoTransCheckConnectionInfo connectionInfo = (QuagnitoTransCheckConnectionInfo) getConnectionInfo();
        Locale sourceLocale = connectionInfo.getSource();
        Locale targetLocale = connectionInfo.getTarget();

        // A config changed on the info after this point does not reach the TransCheck built here.
        TransCheck transCheck = new TransCheck(sourceLocale, targetLocale, connectionInfo.getConfig());
        setTransCheck(transCheck);

        return new ServerInfo(null, sourceLocale, targetLocale, Version.getVersion());
    }

    @Override
    protected void disconnectInternal() {
        setTransCheck(null);
    }

    TransCheck getTransCheck() {
        return _transCheck;
    }
}
