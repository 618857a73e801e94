/*
 * Tells the connector framework which connection-info types it handles and builds the matching
 * connector for a given info. Both connector kinds receive an HTTP client taken from the shared
 * component factory captured at construction.
 */
package org.brarimex.tm3.wfa;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.ComponentFactory;

public class WfaConnectorProvider implements IConnectorProvider
{
	private final ComponentFactory _factory;

	public WfaConnectorProvider()
	{
		_factory = ComponentFactory.getInstance();
	}

	@Override
	public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses()
	{
		Set<Class<? extends ConnectionInfo>> classes = new HashSet<Class<? extends ConnectionInfo>>();

		classes.add(WfaTmConnectionInfo.class);
		classes.add(WfaGlossaryConnectionInfo.class);

		// The returned set is read-only, so callers cannot register extra types through it.
		return Collections.unmodifiableSet(classes);
	}

	@Override
	public IConnector getConnector(ConnectionInfo info) throws TmException
	{
		// Null and unrecognised info types both raise TmException, each with its own message key.
		if (info == null)
		{
			throw new TmException(Messages.getString("WfaConnectorProvider.1")); //$NON-NLS-1$
		}
		else if (info instanceof WfaTmConnectionInfo)
		{
			return new WfaTmConnector((WfaTmConnectionInfo) info, _factory.getHttpClient());
		}
		else if (info instanceof WfaGlossaryConnectionInfo)
		{
			return new WfaGlossaryConnector((WfaGlossaryConnectionInfo) info, _factory.getHttpClient());
		}
		else
		{
			throw new TmException(Messages.getString("WfaConnectorProvider.0")); //$NON-NLS-1$
		}
	}
}
