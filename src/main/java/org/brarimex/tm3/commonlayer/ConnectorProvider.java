/*
 * Routes each connection info to the connector provider registered for its class, while itself
 * acting as one provider covering every registered class. Providers are added through the
 * constructor or addConnectorProvider. getConnector looks up the provider by the info's exact
 * runtime class and delegates to it.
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

	private Map<Class<? extends ConnectionInfo>, IConnectorProvider> _factories = Collections
			.synchronizedMap(new HashMap<Class<? extends ConnectionInfo>, IConnectorProvider>());

	public ConnectorProvider(List<IConnectorProvider> factories) {
		if (CollectionUtils.isNotEmpty(factories)) {
			for (IConnectorProvider factory : factories) {
				addConnectorProvider(factory);
			}
		}
	}

	public void addConnectorProvider(IConnectorProvider factory) {
		if (factory == null) {
			return;
		}
		Set<Class<? extends ConnectionInfo>> infos = factory.getConnectionInfoClasses();
		if (CollectionUtils.isNotEmpty(infos)) {
			Map<Class<? extends ConnectionInfo>, IConnectorProvider> factories = getFactories();
			for (Class<? extends ConnectionInfo> info : infos) {
				// A later provider registered for the same info class replaces the earlier one.
				factories.put(info, factory);
			}
		}
	}

	@Override
	public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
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
		if (info == null) {
			throw new TmException(Messages.getString("ConnectorProvider.1")); //$NON-NLS-1$
		}
		Class<? extends ConnectionInfo> clazz = info.getClass();
		// The lookup uses the exact class, so a subclass of a registered info type finds no
		// provider and ends in the TmException below.
		IConnectorProvider factory = getFactories().get(info.getClass());
		if (factory != null) {
			return (T) factory.getConnector(info);
		} else {
			throw new TmException(String.format(Messages.getString("ConnectorProvider.0"), clazz.getName())); //$NON-NLS-1$
		}
	}

}
