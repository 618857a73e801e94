/*
 * Gives spell-check callers typed access to the checker of the wrapped spell-check connector. The
 * getter asks the connector on every call, so the holder adds no state beyond the base class.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.IRepositoriesProvider;
import org.brarimex.tm3.api.spellcheck.ISpellCheckConnector;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;

public class SpellCheckConnectorHolder extends
	BaseConnectionHolder<SpellCheckConnectorHolder, ISpellCheckConnector> {

    public SpellCheckConnectorHolder(final ISpellCheckConnector connector,
	    final IRepositoriesProvider<?> provider) {
	super(connector, provider);
    }

    public ISpellChecker getChecker() {
	return getConnector().getChecker();
    }
}
