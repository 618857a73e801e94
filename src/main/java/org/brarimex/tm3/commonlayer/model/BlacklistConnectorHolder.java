/*
 * Gives blacklist callers typed access to the wrapped blacklist connector's searcher and updater.
 * Each getter asks the connector on every call instead of keeping its own copy, so the holder adds
 * no state beyond the base class.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.IRepositoriesProvider;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;

public class BlacklistConnectorHolder
	extends BaseConnectionHolder<BlacklistConnectorHolder, IBlacklistConnector> {

    public BlacklistConnectorHolder(IBlacklistConnector connector, IRepositoriesProvider<?> provider) {
	super(connector, provider);
    }

    public IBlacklistSearcher getSearcher() {
	return getConnector().getSearcher();
    }

    public IBlacklistUpdater getUpdater() {
	return getConnector().getUpdater();
    }
}
