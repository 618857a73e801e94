/*
 * Pairs one connector with the repositories provider it belongs to, and keeps a proxy slot that
 * callers set and read back later. Whether the holder is updateable is asked of the connector on
 * each call. Ordering treats all holders as equal unless a subclass overrides compareTo.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IRepositoriesProvider;

public class BaseConnectionHolder<H extends IConnectorHolder<H, C>, C extends IConnector>
	implements IConnectorHolder<H, C> {

    private final C _connector;
    private final IRepositoriesProvider<?> _provider;

    private Object _componentProviderProxy;

    public BaseConnectionHolder(C connector, IRepositoriesProvider<?> provider) {
	_connector = connector;
	_provider = provider;
    }

    @Override
    public int compareTo(final H o) {
	// A constant 0 makes every pair tie, so a stable sort such as Collections.sort keeps holders
	// in their original order; TmConnectorHolder overrides this.
	return 0;
    }

    public Object getComponentProviderProxy() {
	return _componentProviderProxy;
    }

    public C getConnector() {
	return _connector;
    }

    @Override
    public boolean isUpdateable() {
	return getConnector().isUpdateable();
    }

    public void setComponentProviderProxy(final Object componentProviderProxy) {
	_componentProviderProxy = componentProviderProxy;
    }

    @Override
    public IRepositoriesProvider<?> getProvider() {
	return _provider;
    }
}
