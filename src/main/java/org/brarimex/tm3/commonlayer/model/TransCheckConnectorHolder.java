/*
 * Gives translation-check callers typed access to the checker of the wrapped connector. The getter
 * asks the connector on every call, so the holder adds no state beyond the base class.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.IRepositoriesProvider;
import org.brarimex.tm3.api.transcheck.ITransCheckConnector;
import org.brarimex.tm3.api.transcheck.ITransChecker;

public class TransCheckConnectorHolder extends
	BaseConnectionHolder<TransCheckConnectorHolder, ITransCheckConnector> {

    public TransCheckConnectorHolder(final ITransCheckConnector connector,
	    final IRepositoriesProvider<?> provider) {
	super(connector, provider);
    }

    public ITransChecker getChecker() {
	return getConnector().getChecker();
    }
}
