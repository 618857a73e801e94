/*
 * Manages a repetition cache kept in an embedded Solr temporary repository and hands out a
 * searcher and an updater that share one RepetitionCacheProperties object. connectInternal must
 * run first. It checks the temp directory, reads the server header, and fills a fresh properties
 * object with the collection, the client, a random subcollection id and the source and target
 * locales. The fuzzy flag from the connection info picks between the fuzzy and the exact searcher
 * and updater. Disconnecting asks a new updater to delete this connection's entries. The adapter,
 * browser, importer and exporter are not supported.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.SolrTmRequestAdapter;
import org.brarimex.tm3.solr.tm.model.TempSolrTmConnectionInfo;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class RepetitionCacheConnector extends AbstractSolrTmConnector<IEmbeddedSolrClient> {

    private static final Log LOG = LogFactory.getLog(RepetitionCacheConnector.class);
    /**
     * Chooses between the in-RAM and on-disk repository types in getExpectedRepositoryType; it
     * starts from the connection info and setInRam can change it later.
     */
    private boolean _inRam;
    /**
     * When true, getSearcher and getUpdater return the fuzzy implementations; otherwise they
     * return the exact-match ones.
     */
    private boolean _includeFuzzy;
    /**
     * Null until connectInternal or setProperties assigns it; disconnectInternal sets it back to
     * null after a failed removal.
     */
    private RepetitionCacheProperties _properties;
    /**
     * Must be non-empty for connectInternal to succeed, and its contents are wiped when the
     * disconnect cleanup fails.
     */
    public String _tempDir;

    public RepetitionCacheConnector(TempSolrTmConnectionInfo connectionInfo, IEmbeddedSolrClient client, String tempDir) {
        super(connectionInfo, client);
        _tempDir = tempDir;
        _inRam = connectionInfo.isInRam();
        _includeFuzzy = connectionInfo.isCountFuzzy();
    }

    @Override
    public SolrTmRequestAdapter getAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITmBrowser getBrowser() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITmExporter getExporter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITmImporter getImporter() {
        throw new UnsupportedOperationException();
    }

    public RepetitionCacheProperties getProperties() {
        return _properties;
    }

    @Override
    public ITmSearcher getSearcher() {
        // Each call builds a new searcher that holds the properties object current at that moment.
        // A searcher taken before a reconnect keeps the old object, because connectInternal
        // replaces it.
        return _includeFuzzy ? new RepetitionCacheSearcher(this, _properties) : new RepetitionExactCacheSearcher(this, _properties);
    }

    @Override
    public ITmUpdater getUpdater() {
        // The exact updater also receives the connection info, cast to TmConnectionInfo.
        return _includeFuzzy ? new RepetitionCacheUpdater(_properties) : new RepetitionExactCacheUpdater(_properties, (TmConnectionInfo) getConnectionInfo());
    }

    public boolean isInRam() {
        return _inRam;
    }

    @Override
    public boolean isMt() {
        return false;
    }

    @Override
    public boolean isUpdateable() {
        return true;
    }

    public void setInRam(boolean inRam) {
        _inRam = inRam;
    }

    public void setProperties(RepetitionCacheProperties properties) {
        _properties = properties;
    }

    /**
     * Deletes the direct children of the temp directory and keeps the directory itself. Subfolders
     * are removed recursively through deleteQuietly, and plain files are removed with delete,
     * whose result is ignored. listFiles returns null when the path is not a readable directory,
     * and then nothing is deleted.
     */
    private void clearTempDirectory() {
        File tempFolder = new File(_tempDir);
        File[] files = tempFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    FileUtils.deleteQuietly(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        // A new object on each connect, so each connection gets its own subcollection id.
        _properties = new RepetitionCacheProperties();
        TempSolrTmConnectionInfo info = (TempSolrTmConnectionInfo) getConnectionInfo();

        // Fails before the client is touched if no temp directory was given.
        if (StringUtils.isEmpty(_tempDir)) {
            throw new TmException(org.brarimex.tm3.solr.tm.Messages.getString("TempSolrTmConnector.4")); //$NON-NLS-1$
        }

        IEmbeddedSolrClient client = getClient();

        SolrServerHeader header = new SolrServerHeader();

        try {
            // exists fills the header with the repository name, version and type; any failure is
            // wrapped into a TmException.
            client.exists(_tempDir, header);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("TempSolrTmConnector.2")); //$NON-NLS-1$
        }

        // The collection name comes from the repository header, not from the connection info.
        _properties.setCollection(header.getName());

        SolrServerInfo result = new SolrServerInfo(info.getName(), info.getSource(), info.getTarget(), header.getVersion());
        result.setReadOnly(info.isReadOnly());
        result.setType(header.getType());

        assertServerInfo(result);

        _properties.setClient(client);

        // A random UUID per connection tags every document this connection writes. Searches filter
        // on it and disconnect deletes by it, so sessions sharing the collection stay apart.
        _properties.setSubcollection(UUID.randomUUID().toString());
        _properties.setSrcLocale(info.getSource());
        _properties.setTgtLocale(info.getTarget());

        return result;
    }

    @Override
    protected void disconnectInternal() {
        try {
            // Deletes every document of this connection's subcollection. The fuzzy updater ignores
            // the null query argument. Cleanup runs only when a TmException is thrown; on success
            // the temp directory and properties are left as they are.
            getUpdater().removeSegments(null);
        } catch (TmException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(org.brarimex.tm3.solr.tm.Messages.getString("TempSolrTmConnector.0")); //$NON-NLS-1$
            }

            clearTempDirectory();
            _properties = null;
        }
    }

    @Override
    protected SolrServerType getExpectedRepositoryType() {
        // Reads the current flag, so a setInRam call before connecting changes the expected type.
        if (_inRam) {
            return SolrServerType.INRAM_TEMP_TM;
        }

        return SolrServerType.DISK_TEMP_TM;
    }
}
