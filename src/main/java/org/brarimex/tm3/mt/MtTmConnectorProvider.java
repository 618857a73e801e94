/*
 * Maps each supported connection-info type to the connector that serves it. Callers can ask for
 * the set of accepted info classes, then pass an instance of one of them to getConnector, which
 * picks the connector by the instance's runtime type. The shared component factory is fetched once
 * at construction, and only its HTTP client is handed on.
 */
package org.brarimex.tm3.mt;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.mt.googletranslate.GoogleTranslateTmConnectionInfo;
import org.brarimex.tm3.mt.googletranslate.GoogleTranslateTmConnector;
import org.brarimex.tm3.mt.translationservice.TranslationServiceTmConnectionInfo;
import org.brarimex.tm3.mt.translationservice.TranslationServiceTmConnector;

public final class MtTmConnectorProvider implements IConnectorProvider {

	private final ComponentFactory _factory;

	public MtTmConnectorProvider() {
		_factory = ComponentFactory.getInstance();
	}

	/**
	 * @see org.brarimex.tm3.api.IConnectorProvider#getConnectionInfoClasses
	 */
	@Override
	public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
		// Two of the three entries share the simple name GoogleTranslateTmConnectionInfo but live
		// in different packages, so they are distinct types. The set is wrapped as unmodifiable so
		// callers cannot alter what the provider claims to handle.
		final Set<Class<? extends ConnectionInfo>> classes = new HashSet<Class<? extends ConnectionInfo>>();
		classes.add(TranslationServiceTmConnectionInfo.class);
		classes.add(GoogleTranslateTmConnectionInfo.class);

		// new instances
		classes.add(org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo.class);

		return Collections.unmodifiableSet(classes);
	}

	/**
	 * @see org.brarimex.tm3.api.IConnectorProvider#getConnector(ConnectionInfo)
	 */
	@Override
	public IConnector getConnector(final ConnectionInfo info) throws TmException {
		// Null and any type outside the three listed ones both fail with a TmException carrying a
		// localized message, rather than returning null.
		if (info == null) {
			throw new TmException(Messages.getString("MtTmConnectorProvider.0")); //$NON-NLS-1$
		} else if (info instanceof TranslationServiceTmConnectionInfo) {
			return new TranslationServiceTmConnector((TranslationServiceTmConnectionInfo) info,
					_factory.getHttpClient());
		} else if (info instanceof GoogleTranslateTmConnectionInfo) {
			return new GoogleTranslateTmConnector((GoogleTranslateTmConnectionInfo) info);
		} else if (info instanceof org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo) {
			return new org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnector(
					(org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo) info);
		} else {
			throw new TmException(Messages.getString("MtTmConnectorProvider.1")); //$NON-NLS-1$
		}
	}

}
