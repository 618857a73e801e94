/*
 * Gives glossary callers typed access to the wrapped glossary connector's searcher and updater.
 * Each getter asks the connector on every call rather than caching, so the holder adds no state
 * beyond the base class.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.IRepositoriesProvider;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;

public class GlossaryConnectorHolder extends BaseConnectionHolder<GlossaryConnectorHolder, IGlossaryConnector> {

    public GlossaryConnectorHolder(IGlossaryConnector connector, IRepositoriesProvider<?> provider) {
	super(connector, provider);
    }

    public IGlossarySearcher getSearcher() {
	return getConnector().getSearcher();
    }

    public IGlossaryUpdater getUpdater() {
	return getConnector().getUpdater();
    }
}
