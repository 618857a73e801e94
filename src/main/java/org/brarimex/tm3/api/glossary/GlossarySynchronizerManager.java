/*
 * Combines a process-wide registry of synchronizer providers with one glossary's synchronization
 * settings. Providers register through addSynchronizerProvider under each info class they report.
 * getSynchronizer then finds the provider by the exact runtime class of an info object and asks
 * that provider for a synchronizer. Each instance holds an unmodifiable list of info objects plus
 * automatic mode, delay and period values, and equals and hashCode cover all four.
 */
package org.brarimex.tm3.api.glossary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.tm3.api.TmException;

public class GlossarySynchronizerManager implements Serializable {

	/**
	 * Static, so it is shared by every instance and caller. The synchronizedMap wrapper makes each
	 * single put and get synchronized.
	 */
	private static Map<Class<? extends GlossarySynchronizerInfo>, IGlossarySynchronizerProvider> _synchronizerProviders = Collections
			.synchronizedMap(new HashMap<Class<? extends GlossarySynchronizerInfo>, IGlossarySynchronizerProvider>());

	private static final long serialVersionUID = 1L;

	/**
	 * A null provider, or one reporting a null or empty set of info classes, registers nothing.
	 * Because put overwrites, a second provider for an already mapped class replaces the first.
	 */
	public static void addSynchronizerProvider(IGlossarySynchronizerProvider provider) {

		if (provider == null) {
			return;
		}

		final Set<Class<? extends GlossarySynchronizerInfo>> infos = provider.getSynchronizerInfoClasses();

		if (CollectionUtils.isNotEmpty(infos)) {

			final Map<Class<? extends GlossarySynchronizerInfo>, IGlossarySynchronizerProvider> providers = getSynchronizerProviders();

			for (final Class<? extends GlossarySynchronizerInfo> info : infos) {
				providers.put(info, provider);
			}
		}
	}

	/**
	 * Returns synchronizer based on configuration through corresponding
	 * registered synchronizers provider. If there is no such configuration
	 * registered, an exception will be thrown.
	 */
	public static IGlossarySynchronizer getSynchronizer(ISynchronizableGlossaryConnector connector,
			GlossarySynchronizerInfo synchronizerInfo) throws TmException {

		if (synchronizerInfo == null) {
			throw new TmException(Messages.getString("GlossarySynchronizerManager.0")); //$NON-NLS-1$
		}

		// Uses the runtime class, so an info subclass finds no provider unless that subclass
		// itself was registered.
		final Class<? extends GlossarySynchronizerInfo> clazz = synchronizerInfo.getClass();

		final IGlossarySynchronizerProvider provider = getSynchronizerProviders().get(clazz);

		if (provider != null) {
			return provider.getSynchronizer(connector, synchronizerInfo);
		}

		throw new TmException(
				String.format(Messages.getString("GlossarySynchronizerManager.1"), clazz.getName())); //$NON-NLS-1$
	}

	private static Map<Class<? extends GlossarySynchronizerInfo>, IGlossarySynchronizerProvider> getSynchronizerProviders() {
		return _synchronizerProviders;
	}

	private boolean _automaticSynchronization = false;

	private int _synchronizeDelay = 0;

	/**
	 * Defaults to 60 * 60 = 3600 when the one-argument constructor is used.
	 */
	private int _synchronizePeriod = 60 * 60;

	private List<GlossarySynchronizerInfo> _synchronizerInfos = new ArrayList<GlossarySynchronizerInfo>();

	/**
	 * Copies the given list, skips null entries, then wraps the copy as unmodifiable. For [a,
	 * null, b] the manager holds [a, b], and a null argument gives an empty list. Later changes to
	 * the caller's list have no effect here.
	 */
	public GlossarySynchronizerManager(List<GlossarySynchronizerInfo> synchronizerInfos) {

		final List<GlossarySynchronizerInfo> infos = new ArrayList<GlossarySynchronizerInfo>();

		if (synchronizerInfos != null) {

			for (final GlossarySynchronizerInfo synchronizerInfo : synchronizerInfos) {

				if (synchronizerInfo != null) {
					infos.add(synchronizerInfo);
				}
			}
		}

		_synchronizerInfos = Collections.unmodifiableList(infos);
	}

	public GlossarySynchronizerManager(List<GlossarySynchronizerInfo> synchronizerInfos,
			boolean automaticSynchronization, int synchronizeDelay, int synchronizePeriod) {

		// Runs the list filtering first, then overrides the three defaults with the given values.
		this(synchronizerInfos);

		_automaticSynchronization = automaticSynchronization;
		_synchronizeDelay = synchronizeDelay;
		_synchronizePeriod = synchronizePeriod;
	}

	/**
	 * Requires the exact same class, then compares mode, delay, period and info lists. Lists
	 * compare element by element in order, so the same infos in another order are not equal.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		GlossarySynchronizerManager other = (GlossarySynchronizerManager) obj;

		if (_automaticSynchronization != other._automaticSynchronization) {
			return false;
		}

		if (_synchronizeDelay != other._synchronizeDelay) {
			return false;
		}

		if (_synchronizePeriod != other._synchronizePeriod) {
			return false;
		}

		if (_synchronizerInfos == null) {

			if (other._synchronizerInfos != null) {
				return false;
			}
		} else if (!_synchronizerInfos.equals(other._synchronizerInfos)) {
			return false;
		}

		return true;
	}

	public List<GlossarySynchronizerInfo> getSynchronizerInfos() {
		return _synchronizerInfos;
	}

	@Override
	public int hashCode() {

		final int prime = 31;

		int result = 1;

		// 1231 and 1237 are the constants Boolean.hashCode uses for true and false. Hashing the
		// same four fields that equals compares keeps equal managers at equal hash codes.
		result = prime * result + (_automaticSynchronization ? 1231 : 1237);
		result = prime * result + _synchronizeDelay;
		result = prime * result + _synchronizePeriod;
		result = prime * result + ((_synchronizerInfos == null) ? 0 : _synchronizerInfos.hashCode());

		return result;
	}

	/**
	 * Determines if synchronizers should be used in an automatic or manual mode.
	 */
	public boolean isAutomaticSynchronization() {
		return _automaticSynchronization;
	}

	/**
	 * The delay before the first automatic synchronization.
	 */
	public int getSynchronizeDelay() {
		return _synchronizeDelay;
	}

	/**
	 * The period of the synchronizer automatic synchronization.
	 *
	 * @return the _synchronizePeriod
	 */
	public int getSynchronizePeriod() {
		return _synchronizePeriod;
	}
}
