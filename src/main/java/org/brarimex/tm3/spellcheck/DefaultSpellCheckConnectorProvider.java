/*
 * Maps a connection description to a spell-check connector. It advertises three supported
 * connection-info types and, given an instance, builds the Hunspell, MS Office or Bing connector
 * that matches its runtime type. Only the Bing connector receives an HTTP client, and that client
 * is taken from the shared component factory when the connector is built.
 */
package org.brarimex.tm3.spellcheck;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.spellcheck.bing.BingSpellCheckConnector;
import org.brarimex.tm3.spellcheck.bing.BingSpellcheckConnectionInfo;
import org.brarimex.tm3.spellcheck.hunspell.HunspellSpellCheckConnectionInfo;
import org.brarimex.tm3.spellcheck.hunspell.HunspellSpellCheckConnector;
import org.brarimex.tm3.spellcheck.msoffice.MsOfficeSpellCheckConnectionInfo;
import org.brarimex.tm3.spellcheck.msoffice.MsOfficeSpellCheckConnector;

public final class DefaultSpellCheckConnectorProvider implements IConnectorProvider {

    @SuppressWarnings("unchecked")
    @Override
    public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
        // The set is returned wrapped as unmodifiable, so callers cannot change the advertised
        // types.
        Set<Class<? extends ConnectionInfo>> classes = new HashSet<Class<? extends ConnectionInfo>>();
        classes.add(HunspellSpellCheckConnectionInfo.class);
        classes.add(MsOfficeSpellCheckConnectionInfo.class);
        classes.add(BingSpellcheckConnectionInfo.class);
        return Collections.unmodifiableSet(classes);
    }

    @Override
    public IConnector getConnector(ConnectionInfo connectionInfo) throws TmException {

        if (connectionInfo == null) {
            // Null input and an unrecognised type raise the same message key, so the message alone
            // does not tell the two cases apart.
            throw new TmException(Messages.getString("DefaultSpellCheckConnectorProvider.0")); //$NON-NLS-1$
        }

        // The checks run in order and the first instanceof match wins, so a subclass of one info
        // type gets that type's connector.
        if (connectionInfo instanceof HunspellSpellCheckConnectionInfo) {
            return new HunspellSpellCheckConnector((HunspellSpellCheckConnectionInfo) connectionInfo);
        }

        if (connectionInfo instanceof MsOfficeSpellCheckConnectionInfo) {
            return new MsOfficeSpellCheckConnector((MsOfficeSpellCheckConnectionInfo) connectionInfo);
        }

        if (connectionInfo instanceof BingSpellcheckConnectionInfo) {
            // A new connector is built on every call; only the HTTP client comes from the factory
            // singleton.
            return new BingSpellCheckConnector((BingSpellcheckConnectionInfo) connectionInfo,
                                               ComponentFactory.getInstance().getHttpClient());
        }

        throw new TmException(Messages.getString("DefaultSpellCheckConnectorProvider.0")); //$NON-NLS-1$
    }
}
