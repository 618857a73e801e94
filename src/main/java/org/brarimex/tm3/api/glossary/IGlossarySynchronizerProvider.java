package org.brarimex.tm3.api.glossary;

import java.util.Set;

import org.brarimex.tm3.api.TmException;

/**
 * Provides IGlossarySynchronizer instances for the synchronizer info classes it
 * supports.
 */
public interface IGlossarySynchronizerProvider {

	/**
	 * Returns synchronizer which is responsible to perform data synchronization.
	 */
	public IGlossarySynchronizer getSynchronizer(ISynchronizableGlossaryConnector connector,
			GlossarySynchronizerInfo synchronizerInfo) throws TmException;

	/**
	 * Returns synchronizer info classes which are supported by the current provider,
	 * used for registration with {@link GlossarySynchronizerManager}.
	 */
	public Set<Class<? extends GlossarySynchronizerInfo>> getSynchronizerInfoClasses();
}
