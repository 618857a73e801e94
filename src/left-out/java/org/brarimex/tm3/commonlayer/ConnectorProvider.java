/*
 * Routes each connector request to the registered provider for the exact runtime class of the
 * ConnectionInfo. Providers are registered from the constructor list or through
 * addConnectorProvider, and each is stored under every info class it declares. When two providers
 * declare the same class, the one registered later wins. Lookup uses the exact class, so a
 * subclass of a registered info class finds no provider and throws TmException.
 */
package org.brarimex.tm3.commonlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;

public final class ConnectorProvider implements IConnectorProvider {

    /**
     * A synchronized map, so each single put and get is atomic; iterating over the key set is not
     * covered by that lock.
     */
    private Map<Class<? extends ConnectionInfo>, IConnectorProvider> _factories = Collections.synchronizedMap(
            new HashMap<>());

    /**
     * A null or empty list registers nothing.
     */
    public ConnectorProvider(List<IConnectorProvider> factories) {
        if (CollectionUtils.isNotEmpty(factories)) {
            for (IConnectorProvider factory : factories) {
                addConnectorProvider(factory);
            }
        }
    }

    /**
     * A null provider, or one that declares no info classes, is ignored.
     */
    public void addConnectorProvider(IConnectorProvider factory) {
        if (factory == null) {
            return;
        }

        Set<Class<? extends ConnectionInfo>> infos = factory.getConnectionInfoClasses();

        if (CollectionUtils.isNotEmpty(infos)) {
            Map<Class<? extends ConnectionInfo>, IConnectorProvider> factories = getFactories();

            for (Class<? extends ConnectionInfo> info : infos) {
                factories.put(info, factory);
            }
        }
    }

    @Override
    public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
        // This is the map's live key-set view, so it changes as providers are added later.
        return getFactories().keySet();
    }

    @Override
    public IConnector getConnector(ConnectionInfo info) throws TmException {
        return getObject(info, IConnector.class);
    }

    private Map<Class<? extends ConnectionInfo>, IConnectorProvider> getFactories() {
        return _factories;
    }

    @SuppressWarnings("unchecked")
    private <T> T getObject(ConnectionInfo info, Class<T> objectClass) throws TmException {
        // A null info gets a TmException carrying the ConnectorProvider.1 message.
        if (info == null) {
            throw new TmException(Messages.getString("ConnectorProvider.1"));
        }

        Class<? extends ConnectionInfo> clazz = (Class<? extends ConnectionInfo>) info.getClass();

        IConnectorProvider factory = getFactories().get(info.getClass());

        if (factory != null) {
            // objectClass only fixes the return type; the cast is unchecked and the provider's
            // connector is returned as it is.
            return (T) factory.getConnector(info);
        }

        // No provider matched, so the info's class name is formatted into the ConnectorProvider.0
        // message.
        throw new TmException(String.format(Messages.getString("ConnectorProvider.0"), clazz.getName()));
    }
}
