/*
 * Maps connection-info objects to Solr-backed connectors that all share the embedded Solr client
 * obtained from the ComponentFactory singleton. getConnector checks the runtime type and casts to
 * call the matching private createSolrConnector overload. CLASSES advertises the same five info
 * types that this dispatch accepts. Temporary glossary and TM connectors also take a working path
 * from the factory, and any exception raised while building them is rethrown as whatever
 * ExceptionHelper.processException returns. The same embedded client also backs the local
 * repository manager.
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
     * Wrapped as unmodifiable so callers of getConnectionInfoClasses cannot change the advertised
     * types; it must stay in step with the instanceof chain in getConnector.
     */
    private static final Set<Class<? extends ConnectionInfo>> CLASSES;

    static {
        Set<Class<? extends ConnectionInfo>> classes = new HashSet<>();
        classes.add(LocalSolrTmConnectionInfo.class);
        classes.add(TempSolrTmConnectionInfo.class);
        classes.add(LocalSolrBlacklistConnectionInfo.class);
        classes.add(LocalSolrGlossaryConnectionInfo.class);
        classes.add(TempSolrGlossaryConnectionInfo.class);
        CLASSES = Collections.unmodifiableSet(classes);
    }

    /**
     * Captured once per provider instance; every connector and the repository manager draw their
     * embedded client and temp paths from it.
     */
    private final ComponentFactory _factory = ComponentFactory.getInstance();

    @Override
    public LocalSolrRepositoryManager createLocalRepositoryManager() {
        return new LocalSolrRepositoryManager(getEmbeddedInstance());
    }

    @Override
    public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
        return CLASSES;
    }

    @Override
    public IConnector getConnector(ConnectionInfo info) throws TmException {
        // A null info is rejected with its own message instead of reaching the unsupported-type
        // error at the end.
        if (info == null) {
            throw new TmException(Messages.getString("SolrTmConnectorProvider.0"));
        }

        // Each cast selects the matching private createSolrConnector overload at compile time.
        if (info instanceof LocalSolrTmConnectionInfo) {
            return createSolrConnector((LocalSolrTmConnectionInfo) info);
        }

        if (info instanceof TempSolrTmConnectionInfo) {
            return createSolrConnector((TempSolrTmConnectionInfo) info);
        }

        if (info instanceof LocalSolrGlossaryConnectionInfo) {
            return createSolrConnector((LocalSolrGlossaryConnectionInfo) info);
        }

        if (info instanceof TempSolrGlossaryConnectionInfo) {
            return createSolrConnector((TempSolrGlossaryConnectionInfo) info);
        }

        if (info instanceof LocalSolrBlacklistConnectionInfo) {
            return createSolrConnector((LocalSolrBlacklistConnectionInfo) info);
        }

        // Any ConnectionInfo subtype other than the five checked above ends here.
        throw new TmException(Messages.getString("SolrTmConnectorProvider.1"));
    }

    private IConnector createSolrConnector(LocalSolrBlacklistConnectionInfo info) throws TmException {
        return new LocalSolrBlacklistConnector(info, getEmbeddedInstance());
    }

    private IConnector createSolrConnector(LocalSolrGlossaryConnectionInfo info) throws TmException {
        return new LocalSolrGlossaryConnector(info, getEmbeddedInstance());
    }

    private IConnector createSolrConnector(LocalSolrTmConnectionInfo info) throws TmException {
        return new LocalSolrTmConnector(info, getEmbeddedInstance());
    }

    /**
     * Unlike the local overloads, this one catches failures, including failure to obtain the temp
     * glossary path, and converts them through ExceptionHelper.
     */
    private IConnector createSolrConnector(TempSolrGlossaryConnectionInfo info) throws TmException {
        try {
            return new TempSolrGlossaryConnector(info, getEmbeddedInstance(), _factory.getTempGlossaryPath());
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("SolrConnectorProvider.6"));
        }
    }

    private IConnector createSolrConnector(TempSolrTmConnectionInfo info) throws TmException {
        try {
            // The in-RAM flag only chooses the temp path, INRAM_TEMP_TM or DISK_TEMP_TM; both
            // branches build a RepetitionCacheConnector.
            if (info.isInRam()) {
                return new RepetitionCacheConnector(info, getEmbeddedInstance(),
                        _factory.getTempTmPath(SolrServerType.INRAM_TEMP_TM));
            }

            return new RepetitionCacheConnector(info, getEmbeddedInstance(),
                    _factory.getTempTmPath(SolrServerType.DISK_TEMP_TM));
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("SolrConnectorProvider.3"));
        }
    }

    /**
     * Protected so a subclass can supply another client; every connector and manager created here
     * uses what this returns.
     */
    protected IEmbeddedSolrClient getEmbeddedInstance() {
        return _factory.getEmbeddedSolrClient();
    }
}
