/*
 * Maps each supported connection-info type to a connector backed by the shared embedded Solr
 * client, and builds the local repository manager on the same client. getConnector dispatches on
 * the runtime class of the info to overloaded private createSolrConnector methods. Each of them
 * fetches the client through getEmbeddedInstance, which reads it from the ComponentFactory
 * singleton captured at construction. The temporary glossary and TM connectors also take a temp
 * path from that factory. Any exception while building them is turned into the thrown exception by
 * ExceptionHelper, together with a localized message.
 */
package org.brarimex.tm3.solr;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.blacklist.LocalSolrBlacklistConnector;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.glossary.LocalSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.TempSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.glossary.info.TempSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.repetitioncache.RepetitionCacheConnector;
import org.brarimex.tm3.solr.tm.LocalSolrTmConnector;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.solr.tm.model.TempSolrTmConnectionInfo;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrConnectorProvider implements IConnectorProvider, ISolrRepositoryManagerProvider {
	/**
	 * Lists the info classes that getConnector accepts, and it must match the instanceof chain
	 * there: a class listed here but not handled would fall through to the "unsupported"
	 * exception. It is built once in the static block and returned wrapped unmodifiable, so
	 * callers of getConnectionInfoClasses cannot change it.
	 */
	private static final Set<Class<? extends ConnectionInfo>> CLASSES;

	static {
		final Set<Class<? extends ConnectionInfo>> classes = new HashSet<Class<? extends ConnectionInfo>>();
		classes.add(LocalSolrTmConnectionInfo.class);
		classes.add(TempSolrTmConnectionInfo.class);
		classes.add(LocalSolrBlacklistConnectionInfo.class);
		classes.add(LocalSolrGlossaryConnectionInfo.class);
		classes.add(TempSolrGlossaryConnectionInfo.class);

		CLASSES = Collections.unmodifiableSet(classes);
	}
	
	/**
	 * Singleton captured once; every connector creation asks it for the embedded client, and the
	 * temp connectors also ask it for their directory path.
	 */
	private final ComponentFactory _factory;
	
	public SolrConnectorProvider() {
		_factory = ComponentFactory.getInstance();
	}

	@Override
    public LocalSolrRepositoryManager createLocalRepositoryManager() {
		return new LocalSolrRepositoryManager(getEmbeddedInstance());
	}


	@Override
	public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
		return CLASSES;
	}

	@Override
	public IConnector getConnector(final ConnectionInfo info) throws TmException {
		// Null is rejected up front with its own message, because null matches none of the
		// instanceof tests and would otherwise get the generic "unsupported" error.
		if (info == null) {
			throw new TmException(Messages.getString("SolrTmConnectorProvider.0")); //$NON-NLS-1$
		}

		// The first matching instanceof wins, so if one info type ever extends another, the
		// subtype's test must come first.
		if (info instanceof LocalSolrTmConnectionInfo) {
			return createSolrConnector((LocalSolrTmConnectionInfo) info);
		} else if (info instanceof TempSolrTmConnectionInfo) {
			return createSolrConnector((TempSolrTmConnectionInfo) info);
		} else if (info instanceof LocalSolrGlossaryConnectionInfo) {
			return createSolrConnector((LocalSolrGlossaryConnectionInfo) info);
		} else if (info instanceof TempSolrGlossaryConnectionInfo) {
			return createSolrConnector((TempSolrGlossaryConnectionInfo) info);
		} else if (info instanceof LocalSolrBlacklistConnectionInfo) {
			return createSolrConnector((LocalSolrBlacklistConnectionInfo) info);
		}

		// Reached for any non-null info whose class is none of the five handled ones.
		throw new TmException(Messages.getString("SolrTmConnectorProvider.1")); //$NON-NLS-1$
	}

	private IConnector createSolrConnector(LocalSolrBlacklistConnectionInfo info) throws TmException{
		return new LocalSolrBlacklistConnector(info, getEmbeddedInstance());
	}

	private IConnector createSolrConnector(LocalSolrGlossaryConnectionInfo info) throws TmException {
		return new LocalSolrGlossaryConnector(info, getEmbeddedInstance());
	}


	private IConnector createSolrConnector(final LocalSolrTmConnectionInfo info) throws TmException {
		return new LocalSolrTmConnector(info, getEmbeddedInstance());
	}

	private IConnector createSolrConnector(TempSolrGlossaryConnectionInfo info) throws TmException {
		// Both the temp-path lookup and the connector constructor sit inside the try, so a failure
		// in either becomes the exception produced by ExceptionHelper.
		try {
			return new TempSolrGlossaryConnector(info, getEmbeddedInstance(), _factory.getTempGlossaryPath());
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrConnectorProvider.6")); //$NON-NLS-1$
		}
	}


	private IConnector createSolrConnector(final TempSolrTmConnectionInfo info) throws TmException {
		try {
			// In-RAM temp TMs get the INRAM_TEMP_TM path and all others get DISK_TEMP_TM; both
			// kinds become a RepetitionCacheConnector.
			if (info.isInRam()) {
				return new RepetitionCacheConnector(info, getEmbeddedInstance(),  _factory.getTempTmPath(SolrServerType.INRAM_TEMP_TM));
			}
			return new RepetitionCacheConnector(info, getEmbeddedInstance(),  _factory.getTempTmPath(SolrServerType.DISK_TEMP_TM));
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrConnectorProvider.3")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Protected so a subclass can supply another client; every connector and the repository
	 * manager obtain their client only through here.
	 */
	protected IEmbeddedSolrClient getEmbeddedInstance() {
		return _factory.getEmbeddedSolrClient();
    }
}
