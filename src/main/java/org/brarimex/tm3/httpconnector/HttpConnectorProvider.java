/*
 * Creates the HTTP connector that matches a connection description. The static set advertises the
 * three supported ConnectionInfo types, and getConnector picks a TMS, glossary or blacklist
 * connector by type, handing each one the shared component factory. The batch-client flag is read
 * only when a connector is built, so setUseBatchHttpClient must run before getConnector to affect
 * that connector; connectors created earlier keep the value they were given.
 */
package org.brarimex.tm3.httpconnector;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnector;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnector;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnector;

public class HttpConnectorProvider implements IConnectorProvider {
    /**
     * Built once in the static block and wrapped unmodifiable, so callers of
     * getConnectionInfoClasses cannot add types that the dispatch below does not handle.
     */
    private static final Set<Class<? extends ConnectionInfo>> CLASSES;

    private final ComponentFactory _factory = ComponentFactory.getInstance();

	private boolean _useBatchHttpClient = false;

	static {
		Set<Class<? extends ConnectionInfo>> classes = new HashSet<>();
		classes.add(TmsHttpConnectionInfo.class);
		classes.add(TmgrGlossaryHttpConnectionInfo.class);
		classes.add(TmgrBlacklistHttpConnectionInfo.class);
		CLASSES = Collections.unmodifiableSet(classes);
	}

	@Override
	public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
		return CLASSES;
	}

	public IConnector getConnector(ConnectionInfo info) throws TmException {
		if (info == null) {
			throw new TmException("WfaTmConnectorProvider.0");
		}
		// Checks run in this order and use instanceof, so a subclass of any listed info type also
		// matches and the first match wins; the blacklist connector is not given the batch flag.
		if (info instanceof TmsHttpConnectionInfo) {
			return new TmsHttpConnector((TmsHttpConnectionInfo) info, _factory, isUseBatchHttpClient());
		}
		else if (info instanceof TmgrGlossaryHttpConnectionInfo) {
			return new TmgrGlossaryHttpConnector((TmgrGlossaryHttpConnectionInfo) info, _factory, isUseBatchHttpClient());
		}
		else if (info instanceof TmgrBlacklistHttpConnectionInfo) {
			return new TmgrBlacklistHttpConnector((TmgrBlacklistHttpConnectionInfo) info, _factory);
		}
		throw new TmException("Unsupported connection info class.");
	}

	public void setUseBatchHttpClient(boolean useBatchHttpClient) {
		_useBatchHttpClient = useBatchHttpClient;
	}

	private boolean isUseBatchHttpClient() {
		return _useBatchHttpClient;
	}
}
