/*
 * Wraps a TM connector and records, once at construction, whether its connection is secondary, so
 * that sorting TM holders puts primaries before secondaries.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.IRepositoriesProvider;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmConnectionInfo;

public class TmConnectorHolder
	extends BaseConnectionHolder<TmConnectorHolder, ITmConnector> {

    private final boolean _secondary;

    public TmConnectorHolder(ITmConnector connector, IRepositoriesProvider<?> provider) {
	super(connector, provider);
	// The cast expects the connector's connection info to be a TmConnectionInfo; any other type
	// fails here with ClassCastException.
	TmConnectionInfo tmConnectionInfo = (TmConnectionInfo) connector.getConnectionInfo();
	_secondary = tmConnectionInfo.isSecondary();
    }

    public boolean isSecondary() {
	return _secondary;
    }

    @Override
    public int compareTo(final TmConnectorHolder o) {
	if (!isSecondary() && o.isSecondary()) {
	    return -1;
	} else if (isSecondary() && !o.isSecondary()) {
	    return 1;
	} else {
	    return 0;
	}
    }

    public ITmSearcher getSearcher() {
	return getConnector().getSearcher();
    }

    public ITmUpdater getUpdater() {
	return getConnector().getUpdater();
    }
}
