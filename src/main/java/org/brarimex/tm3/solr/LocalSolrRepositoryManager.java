/*
 * Manages embedded Solr repositories that live in local directories, all through one
 * IEmbeddedSolrClient: checking, creating, deleting, counting, reading and writing attribute
 * schemas, rewriting headers and upgrading versions, each after normalizing the directory text
 * with path. The copy flow connects to an existing repository through SolrConnectorProvider and
 * reads its SolrServerInfo. It creates a matching local repository, with languages optionally
 * swapped, and then export picks the TM, blacklist or glossary branch by connector type. That
 * branch streams items in batches into a second connector opened on the new directory. Both
 * connectors are disconnected in finally blocks, and copy reports failures inside a
 * BatchProcessResult instead of throwing.
 */
package org.brarimex.tm3.solr;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.foundation3.solr.IReindexHandlerFactory;
import org.brarimex.foundation3.solr.model.EmbeddedCollectionCreationInfo;
import org.brarimex.foundation3.solr.model.EmbeddedCollectionDeletionInfo;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.ITmWriter;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmLoadRepositoryException;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.api.blacklist.IBlacklistWriter;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.IGlossaryWriter;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.commonlayer.util.ConnectionString;
import org.brarimex.tm3.commonlayer.util.SolrRepositoryVersionHelper;
import org.brarimex.tm3.solr.blacklist.AbstractSolrBlacklistConnector;
import org.brarimex.tm3.solr.blacklist.LocalSolrBlacklistConnector;
import org.brarimex.tm3.solr.blacklist.model.BaseSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.LocalSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.info.AbstractSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.LocalSolrTmConnector;
import org.brarimex.tm3.solr.tm.model.BaseSolrTmConnectionInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.solr.util.AttributeSchemaHelper;
import org.brarimex.tm3.solr.util.ExceptionHelper;

/**
 * Keeps no state other than the client, so each public call works on the directory or name it is
 * given.
 */
public class LocalSolrRepositoryManager {

    /**
     * Shared by every operation here and handed out by getClient, so outside callers act on the
     * same client instance.
     */
    private final IEmbeddedSolrClient _client;

    public LocalSolrRepositoryManager(IEmbeddedSolrClient client) {
        _client = client;
    }

    /**
     * Any exception from the client's existence check is passed through ExceptionHelper with a
     * message key and rethrown as a TmException.
     */
    public boolean checkByName(String name) throws TmException {
        try {
            return _client.exists(name);
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("AbstractSorlRepositoryManager.1"));
        }
    }

    /**
     * Never throws for ordinary failures: any exception from connecting, reading server info,
     * creating the repository or exporting becomes a BatchProcessResult with zero counts and the
     * processed error. The source connector is disconnected in the finally block even when
     * creation or export fails.
     */
    public BatchProcessResult copy(ConnectionInfo connection, String name, String dir, boolean invertLanguages,
                                   ProcessStatusListener listener) {
        try {
            SolrConnectorProvider provider = new SolrConnectorProvider();
            IConnector connector = provider.getConnector(connection);
            connector.connect();
            try {
                SolrServerInfo serverInfo = checkServerInfo(connector);
                // Example: with invertLanguages true and a source repository of en to de, the new
                // repository is created with source de and target en.
                Locale source = invertLanguages ? serverInfo.getTargetLocale() : serverInfo.getSourceLocale();
                Locale target = invertLanguages ? serverInfo.getSourceLocale() : serverInfo.getTargetLocale();
                // StringUtils.isEmpty treats both null and the empty string as empty, so either
                // one falls back to the source repository's own name.
                createRepository(StringUtils.isEmpty(name) ? serverInfo.getName() : name, dir, source, target,
                                 serverInfo.getType(), serverInfo.isContextMode(), serverInfo.getSchema());
                return export(dir, provider, connector, listener, invertLanguages);
            } finally {
                connector.disconnect();
            }
        } catch (Exception cause) {
            return new BatchProcessResult(0, 0,
                                          ExceptionHelper.processException(cause,
                                                                           Messages.getString("LocalSolrRepositoryManager.10")));
        }
    }

    /**
     * Loads the collection to get its name, runs a match-all query and returns numFound. The
     * finally block unloads the directory even when the search fails. A search failure is wrapped
     * once with its own message and then passed through ExceptionHelper again by the outer catch.
     * A path parse failure is also caught and wrapped by that outer catch.
     */
    public long countByDirectory(String dir) throws TmException {
        try {
            dir = path(dir);
            String name = _client.load(dir);
            try {
                SolrQueryBuilder queryBuilder = SolrQueryBuilder.newInstance();
                // Matching every document makes numFound the total document count of the
                // collection.
                queryBuilder.setQuery("*:*", false);
                SearchRequest request = new SearchRequest(name, queryBuilder.buildQuery(), 0, 0);
                try {
                    return _client.search(request).getResults().getNumFound();
                } catch (Exception cause) {
                    throw ExceptionHelper.processException(cause, Messages.getString("AbstractSorlRepositoryManager.2"));
                }
            } finally {
                // Unloading goes by directory, not by the collection name that load returned.
                _client.unload(dir);
            }
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("LocalSolrRepositoryManager.5"));
        }
    }

    /**
     * The server type selects the config and schema paths, the header type and the header version.
     * A null source locale is accepted only for LOCAL_BLACKLIST. That check sits outside the try
     * block, so its TmException is thrown without passing through ExceptionHelper.
     */
    public void createRepository(String name, String dir, Locale source, Locale target, SolrServerType type,
                                 Boolean contextMode, CustomAttributeSchema schema) throws TmException {
        dir = path(dir);
        EmbeddedCollectionCreationInfo creationInfo = new EmbeddedCollectionCreationInfo();
        creationInfo.setPath(dir);
        creationInfo.setConfigPath(SolrRepositoryVersionHelper.getStandardCurrentConfigPath(type));
        creationInfo.setSchemaPath(SolrRepositoryVersionHelper.getStandardCurrentSchemaPath(type));
        SolrServerHeader header = new SolrServerHeader();
        header.setConnectionName(name);
        // Both null and FALSE become false here.
        header.setContextMode(Boolean.TRUE.equals(contextMode));
        if (source == null) {
            // Example: a blacklist with no source locale gets a header without one, while a TM
            // type with a null source fails before any collection is created.
            if (!type.equals(SolrServerType.LOCAL_BLACKLIST)) {
                throw new TmException(Messages.getString("LocalSolrRepositoryManager.23"));
            }
        } else {
            header.setSource(source);
        }
        header.setTarget(target);
        header.setType(type);
        header.setVersion(type.getVersion());
        creationInfo.setHeader(header);
        // The collection must exist before the schema callback can run against its directory. If
        // creation fails, the schema is never written.
        try {
            _client.createCollection(creationInfo);
            _client.executeCallback(dir, AttributeSchemaHelper.getWriteSchemaCallback(dir, schema));
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("LocalSolrRepositoryManager.3"));
        }
    }

    /**
     * inRam chooses between INRAM_TEMP_TM and DISK_TEMP_TM for the config path, the schema path
     * and the header type. Unlike createRepository, it does not check the source locale for null
     * and does not set a header version.
     */
    public void createTempTmRepository(String name, String dir, Locale source, Locale target, Boolean contextMode,
                                       CustomAttributeSchema schema, boolean inRam) throws TmException {
        dir = path(dir);
        EmbeddedCollectionCreationInfo creationInfo = new EmbeddedCollectionCreationInfo();
        creationInfo.setPath(dir);
        if (inRam) {
            creationInfo
                .setConfigPath(SolrRepositoryVersionHelper.getTempStandardCurrentConfigPath(SolrServerType.INRAM_TEMP_TM));
            creationInfo
                .setSchemaPath(SolrRepositoryVersionHelper.getTempStandardCurrentSchemaPath(SolrServerType.INRAM_TEMP_TM));
        } else {
            creationInfo
                .setConfigPath(SolrRepositoryVersionHelper
                    .getTempStandardCurrentConfigPath(SolrServerType.DISK_TEMP_TM));
            creationInfo
                .setSchemaPath(SolrRepositoryVersionHelper
                    .getTempStandardCurrentSchemaPath(SolrServerType.DISK_TEMP_TM));
        }

        SolrServerHeader header = new SolrServerHeader();
        header.setConnectionName(name);
        header.setContextMode(Boolean.TRUE.equals(contextMode));

        header.setSource(source);
        header.setTarget(target);

        if (inRam) {
            header.setType(SolrServerType.INRAM_TEMP_TM);
        } else {
            header.setType(SolrServerType.DISK_TEMP_TM);
        }
        creationInfo.setHeader(header);
        try {
            _client.createCollection(creationInfo);
            _client.executeCallback(dir, AttributeSchemaHelper.getWriteSchemaCallback(dir, schema));
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("LocalSolrRepositoryManager.3"));
        }
    }

    /**
     * Same as the two-argument form with force set to false.
     */
    public void deleteByDirectory(String dir) throws TmException {
        deleteByDirectory(dir, false);
    }

    /**
     * Passes the force flag unchanged to the client inside the deletion info.
     */
    public void deleteByDirectory(String dir, boolean force) throws TmException {
        dir = path(dir);
        EmbeddedCollectionDeletionInfo deletionInfo = new EmbeddedCollectionDeletionInfo();
        deletionInfo.setPath(dir);
        deletionInfo.setForce(force);
        try {
            _client.deleteCollection(deletionInfo);
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("LocalSolrRepositoryManager.4"));
        }
    }

    /**
     * Callers that use this client directly share it with every method of this manager.
     */
    public IEmbeddedSolrClient getClient() {
        return _client;
    }

    /**
     * Neither the path parsing nor the client's canLoad call is wrapped here, so
     * TmURIParseException and any client exception reach the caller as they are.
     */
    public boolean isRepository(String dir) throws TmException {
        dir = path(dir);
        return _client.canLoad(dir);
    }

    /**
     * The schema is read inside a client callback that runs against the directory.
     */
    public CustomAttributeSchema readSchema(String dir) throws TmException {
        dir = path(dir);
        try {
            return _client.executeCallback(dir, AttributeSchemaHelper.getReadSchemaCallback(dir));
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("LocalSolrRepositoryManager.20"));
        }
    }

    /**
     * The header is built with only the connection name and context mode. Unlike the create
     * methods, contextMode is passed through as is, so it may be null.
     */
    public void updateHeader(String dir, String name, Boolean contextMode) throws TmException {
        dir = path(dir);
        try {
            SolrServerHeader header = new SolrServerHeader();
            header.setConnectionName(name);
            header.setContextMode(contextMode);
            _client.overwriteHeader(dir, header);
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("LocalSolrRepositoryManager.17"));
        }
    }

    /**
     * Progress is reported to the listener through the reindex handler factory. Failures are
     * wrapped directly in a new TmException, without ExceptionHelper.
     */
    public void updateRepositoryToLatestVersion(String dir, ProcessStatusListener listener) throws TmException {
        dir = path(dir);

        IReindexHandlerFactory factory = new SolrVersionUpdateReindexHandlerFactory(listener);

        try {
            _client.updateCollection(dir, factory);
        } catch (Exception cause) {
            throw new TmException(Messages.getString("LocalSolrRepositoryManager.21"), cause);
        }
    }

    /**
     * Uses the same write callback that the create methods run right after creating a collection.
     */
    public void writeSchema(String dir, CustomAttributeSchema schema) throws TmException {
        dir = path(dir);
        try {
            _client.executeCallback(dir, AttributeSchemaHelper.getWriteSchemaCallback(dir, schema));
        } catch (Exception cause) {
            throw ExceptionHelper.processException(cause, Messages.getString("LocalSolrRepositoryManager.18"));
        }
    }

    /**
     * copy needs the locales, type, context mode and schema that only SolrServerInfo carries; any
     * other ServerInfo ends the copy with a load exception.
     */
    private SolrServerInfo checkServerInfo(IConnector connector) throws TmLoadRepositoryException {
        ServerInfo info = connector.getServerInfo();
        if (info instanceof SolrServerInfo) {
            return (SolrServerInfo) info;
        }
        throw new TmLoadRepositoryException(Messages.getString("LocalSolrRepositoryManager.11"));
    }

    /**
     * The connector type is tested in the order TM, blacklist, glossary. The first match builds a
     * local connection info for dir and copies the source's session user and session-time flag
     * into it. The source's export batch size becomes maxRows. Any other connector type throws a
     * TmException.
     */
    private BatchProcessResult export(String dir, SolrConnectorProvider provider, IConnector connector,
                                      ProcessStatusListener listener, boolean invertLanguages) throws TmException {
        if (connector instanceof AbstractSolrTmConnector<?>) {
            AbstractSolrTmConnector<?> currentConnector = (AbstractSolrTmConnector<?>) connector;
            LocalSolrTmConnectionInfo connectionInfo = new LocalSolrTmConnectionInfo(dir);
            BaseSolrTmConnectionInfo currentConnectionInfo = (BaseSolrTmConnectionInfo) currentConnector
                .getConnectionInfo();
            int maxRows = currentConnectionInfo.getExportBatchSize();
            connectionInfo.setSessionUser(currentConnectionInfo.getSessionUser());
            connectionInfo.setUseSessionTime(currentConnectionInfo.isUseSessionTime());
            // Uses the same provider that opened the source connector. The cast relies on it
            // returning a LocalSolrTmConnector for local TM connection info.
            LocalSolrTmConnector internalConnector = (LocalSolrTmConnector) provider.getConnector(connectionInfo);
            try {
                internalConnector.connect();
                // The target connector is disconnected in the finally block whether or not the
                // export succeeds.
                return exportInternal(currentConnector, internalConnector, maxRows, listener, invertLanguages);
            } finally {
                internalConnector.disconnect();
            }
        }
        if (connector instanceof AbstractSolrBlacklistConnector<?>) {
            AbstractSolrBlacklistConnector<?> currentConnector = (AbstractSolrBlacklistConnector<?>) connector;
            LocalSolrBlacklistConnectionInfo connectionInfo = new LocalSolrBlacklistConnectionInfo(dir);
            BaseSolrBlacklistConnectionInfo currentConnectionInfo = (BaseSolrBlacklistConnectionInfo) currentConnector
                .getConnectionInfo();
            int maxRows = currentConnectionInfo.getExportBatchSize();
            connectionInfo.setSessionUser(currentConnectionInfo.getSessionUser());
            connectionInfo.setUseSessionTime(currentConnectionInfo.isUseSessionTime());
            LocalSolrBlacklistConnector internalConnector = (LocalSolrBlacklistConnector) provider
                .getConnector(connectionInfo);
            try {
                internalConnector.connect();
                return exportInternal(currentConnector, internalConnector, maxRows, listener, invertLanguages);
            } finally {
                internalConnector.disconnect();
            }
        }
        if (connector instanceof AbstractSolrGlossaryConnector<?>) {
            AbstractSolrGlossaryConnector<?> currentConnector = (AbstractSolrGlossaryConnector<?>) connector;
            LocalSolrGlossaryConnectionInfo connectionInfo = new LocalSolrGlossaryConnectionInfo(dir);
            AbstractSolrGlossaryConnectionInfo currentConnectionInfo = (AbstractSolrGlossaryConnectionInfo) currentConnector
                .getConnectionInfo();
            int maxRows = currentConnectionInfo.getExportBatchSize();
            connectionInfo.setSessionUser(currentConnectionInfo.getSessionUser());
            connectionInfo.setUseSessionTime(currentConnectionInfo.isUseSessionTime());
            LocalSolrGlossaryConnector internalConnector = (LocalSolrGlossaryConnector) provider
                .getConnector(connectionInfo);
            try {
                internalConnector.connect();
                return exportInternal(currentConnector, internalConnector, maxRows, listener, invertLanguages);
            } finally {
                internalConnector.disconnect();
            }
        }
        throw new TmException(Messages.getString("LocalSolrRepositoryManager.12"));
    }

    /**
     * Blacklist terms are written as exported, and no language swap is applied in this method.
     */
    private BatchProcessResult exportInternal(AbstractSolrBlacklistConnector<?> currentConnector,
                                              LocalSolrBlacklistConnector internalConnector, final int maxRows,
                                              ProcessStatusListener listener, boolean invertLanguages) {
        try {
            // total marks the last item, so the final partial batch is flushed. Example: with
            // maxRows 500 and total 1200, flushes happen at 500, 1000 and 1200, the last one
            // holding 200 terms.
            int total = (int) currentConnector.getBrowser().countTerms();
            // MutableInt gives the anonymous writer counters it can change, because local
            // variables it captures must be final or effectively final.
            final MutableInt count = new MutableInt(0);
            final MutableInt commited = new MutableInt(0);
            final IBlacklistUpdater updater = internalConnector.getUpdater();
            BatchProcessResult result = currentConnector.getExporter()
                .exportTerms(new IBlacklistWriter() {

                    // Holds at most maxRows terms between flushes, because each flush empties it.
                    List<BlacklistTerm> _batch = new ArrayList<BlacklistTerm>(maxRows);

                    public void close() {
                    }

                    @Override
                    public void writeTerm(BlacklistTerm term) throws TmException {
                        count.increment();
                        _batch.add(term);
                        if ((_batch.size() >= maxRows) || (count.intValue() >= total)) {
                            flush();
                        }
                    }

                    // Appends the batch and then clears it before checking for errors, so a failed
                    // batch is not sent again. Every counted term has been flushed at this point,
                    // so committed must equal count. Example: count 1000 with 998 committed
                    // throws.
                    private void flush() throws TmException {
                        BatchProcessResult result = updater.addTerms(_batch, UpdateOption.APPEND);
                        commited.add(result.getCommittedItems());
                        _batch.clear();
                        if (result.getError() != null) {
                            throw result.getError();
                        }
                        if (commited.intValue() != count.intValue()) {
                            throw new TmException(Messages.getString("LocalSolrRepositoryManager.15"));
                        }
                    }
                }, listener);
            // The committed count reported to the caller is the number the target accepted, not
            // the exporter's own figure.
            result.setCommittedItems(commited.intValue());
            return result;
        } catch (TmException cause) {
            return new BatchProcessResult(0, 0, cause);
        }
    }

    /**
     * Same batching, flush and count check as the blacklist variant, except that each term is
     * inverted before it is batched when invertLanguages is set.
     */
    private BatchProcessResult exportInternal(AbstractSolrGlossaryConnector<?> currentConnector,
                                              LocalSolrGlossaryConnector internalConnector, final int maxRows,
                                              ProcessStatusListener listener, boolean invertLanguages) {
        try {
            int total = (int) currentConnector.getBrowser().countTerms();
            final MutableInt count = new MutableInt(0);
            final MutableInt commited = new MutableInt(0);
            final IGlossaryUpdater updater = internalConnector.getUpdater();
            BatchProcessResult result = currentConnector.getExporter()
                .exportTerms(new IGlossaryWriter() {

                    List<Term> _batch = new ArrayList<Term>(maxRows);

                    public void close() {
                    }

                    @Override
                    public void writeTerm(Term term) throws TmException {
                        count.increment();
                        // Inversion happens after counting, so count still tracks terms received
                        // from the exporter.
                        if (invertLanguages) {
                            term = invertInternal(term);
                        }
                        _batch.add(term);
                        if ((_batch.size() >= maxRows) || (count.intValue() >= total)) {
                            flush();
                        }
                    }

                    // The check after the error test catches batches that were partly committed
                    // without a reported error.
                    private void flush() throws TmException {
                        BatchProcessResult result = updater.addTerms(_batch, UpdateOption.APPEND);
                        commited.add(result.getCommittedItems());
                        _batch.clear();
                        if (result.getError() != null) {
                            throw result.getError();
                        }
                        if (commited.intValue() != count.intValue()) {
                            throw new TmException(Messages.getString("LocalSolrRepositoryManager.14"));
                        }
                    }
                }, listener);
            result.setCommittedItems(commited.intValue());
            return result;
        } catch (TmException cause) {
            return new BatchProcessResult(0, 0, cause);
        }
    }

    /**
     * Same batching scheme for TM segments: the total comes from countSegments and flushes go
     * through updateSegments with APPEND.
     */
    private BatchProcessResult exportInternal(AbstractSolrTmConnector<?> currentConnector,
                                              LocalSolrTmConnector internalConnector, final int maxRows,
                                              ProcessStatusListener listener, boolean invertLanguages) {
        try {
            int total = (int) currentConnector.getBrowser().countSegments();
            final MutableInt count = new MutableInt(0);
            final MutableInt commited = new MutableInt(0);
            final ITmUpdater updater = internalConnector.getUpdater();
            BatchProcessResult result = currentConnector.getExporter()
                .exportSegments(new ITmWriter() {

                    // Declared as a list of XliffSegment so that it can be passed to
                    // updateSegments; XliffTmSegment items fit because they are XliffSegment
                    // instances.
                    List<XliffSegment> _batch = new ArrayList<XliffSegment>(maxRows);

                    public void close() {
                    }

                    @Override
                    public void writeSegment(XliffTmSegment segment) throws TmException {
                        count.increment();
                        if (invertLanguages) {
                            segment = invertInternal(segment);
                        }
                        _batch.add(segment);
                        if ((_batch.size() >= maxRows) || (count.intValue() >= total)) {
                            flush();
                        }
                    }

                    // An error from updateSegments is thrown after the batch is cleared. The
                    // exception propagates through exportSegments and ends the copy with a
                    // zero-count result.
                    private void flush() throws TmException {
                        BatchProcessResult result = updater.updateSegments(_batch, UpdateOption.APPEND);
                        commited.add(result.getCommittedItems());
                        _batch.clear();
                        if (result.getError() != null) {
                            throw result.getError();
                        }
                        if (commited.intValue() != count.intValue()) {
                            throw new TmException(Messages.getString("LocalSolrRepositoryManager.13"));
                        }
                    }
                }, listener);
            result.setCommittedItems(commited.intValue());
            return result;
        } catch (TmException cause) {
            return new BatchProcessResult(0, 0, cause);
        }
    }

    /**
     * Starts from a copy of the term and then swaps the text, locales and attributes, so fields
     * that are not swapped keep their values from the copy.
     */
    private Term invertInternal(Term term) {
        Term result = new Term(term);
        result.setSource(term.getTarget());
        result.setTarget(term.getSource());
        result.setSourceLocale(term.getTargetLocale());
        result.setTargetLocale(term.getSourceLocale());
        result.setSourceAttributes(term.getTargetAttributes());
        result.setTargetAttributes(term.getSourceAttributes());
        return result;
    }

    /**
     * The target content and locale become the source and the source ones become the target. The
     * attribute map and the next and previous checksums are carried over unchanged.
     */
    private XliffTmSegment invertInternal(XliffTmSegment segment) {
        XliffTmSegment result = new XliffTmSegment(segment.getTarget().getXliffContent(), segment.getTargetLocale(),
                                                   segment.getSource().getXliffContent(), segment.getSourceLocale());
        result.setAttributeMap(segment.getAttributeMap());
        result.setNextMd5Checksum(segment.getNextMd5Checksum());
        result.setPreviousMd5Checksum(segment.getPreviousMd5Checksum());
        return result;
    }

    /**
     * Parses the text as a local connection string and returns its path, so every directory method
     * works on the parsed path rather than on the raw text. A parse failure raises
     * TmURIParseException.
     */
    private String path(String dir) throws TmURIParseException {
        return ConnectionString.newLocalInstance().fromText(dir).getPath();
    }
}
