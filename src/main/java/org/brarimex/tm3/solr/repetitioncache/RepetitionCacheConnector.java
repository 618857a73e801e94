/*
 * Connects to an embedded Solr temporary repository used as a repetition cache and hands out
 * matching searchers and updaters. connectInternal checks the temp directory and the repository,
 * then fills the RepetitionCacheProperties that all later searchers and updaters share, including
 * a fresh random subcollection id. getSearcher and getUpdater pick their implementation from flags
 * read in the constructor. disconnectInternal deletes this connection's subcollection. Browsing,
 * import, export and the request adapter throw UnsupportedOperationException.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.io.File;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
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

  private boolean _inRam;

  private boolean _includeFuzzy;

  /**
   * Null until connectInternal runs; getSearcher and getUpdater pass whatever is here, so calls
   * made before connecting hand them null.
   */
  private RepetitionCacheProperties _properties;

  private boolean _searchByAttributes;

  public String _tempDir;

  /**
   * Flags are read once here: countFuzzy selects the fuzzy cache, and a non-empty
   * context-attribute collection selects attribute-aware search.
   */
  public RepetitionCacheConnector(TempSolrTmConnectionInfo connectionInfo, IEmbeddedSolrClient client,
      String tempDir) {
    super(connectionInfo, client);
    _tempDir = tempDir;
    _inRam = connectionInfo.isInRam();
    _includeFuzzy = connectionInfo.isCountFuzzy();
    _searchByAttributes = CollectionUtils.isNotEmpty(connectionInfo.getContextAttributes());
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
    // Fuzzy counting takes precedence over context attributes, and exact search is the fallback.
    // getUpdater checks in the same order, so each searcher kind is paired with the matching
    // updater kind.
    if (_includeFuzzy) {
      return new RepetitionCacheSearcher(this, _properties);
    }
    if (_searchByAttributes) {
      return new RepetitionContextAttributeCacheSearcher(this, _properties);
    }
    return new RepetitionExactCacheSearcher(this, _properties);
  }

  @Override
  public ITmUpdater getUpdater() {
    if (_includeFuzzy) {
      return new RepetitionCacheUpdater(_properties);
    }
    if (_searchByAttributes) {
      return new RepetitionContextAttributeCacheUpdater(_properties,
          (TmConnectionInfo) getConnectionInfo());
    }
    return new RepetitionExactCacheUpdater(_properties,
        (TmConnectionInfo) getConnectionInfo());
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

  private void clearTempDirectory() {
    File tempFolder = new File(_tempDir);

    // listFiles returns null when the path is not a directory or cannot be read, and then nothing
    // is deleted. A file whose delete fails stays in place with no error raised.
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

  protected ServerInfo connectInternal() throws TmException {
    // A new properties object is created on every connect, so searchers and updaters obtained
    // before reconnecting keep the old one.
    _properties = new RepetitionCacheProperties();

    TempSolrTmConnectionInfo info = (TempSolrTmConnectionInfo) getConnectionInfo();

    if (StringUtils.isEmpty(_tempDir)) {
      throw new TmException(org.brarimex.tm3.solr.tm.Messages.getString("TempSolrTmConnector.4")); //$NON-NLS-1$
    }

    IEmbeddedSolrClient client = getClient();
    SolrServerHeader header = new SolrServerHeader();

    try {
      // exists fills the header whose name, version and type are read below; any failure is
      // rethrown through processException.
      client.exists(_tempDir, header);
    } catch (Exception e) {
      throw ExceptionHelper
          .processException(e, org.brarimex.tm3.solr.tm.Messages.getString("TempSolrTmConnector.2")); //$NON-NLS-1$
    }

    _properties.setCollection(header.getName());

    SolrServerInfo result = new SolrServerInfo(info.getName(),
        info.getSource(), info.getTarget(), header.getVersion());

    result.setReadOnly(info.isReadOnly());
    result.setType(header.getType());

    // Validation runs before the client and subcollection are stored, so a failed check leaves the
    // properties with only the collection name set.
    assertServerInfo(result);

    _properties.setClient(client);
    // each connection works in its own subcollection of the shared cache
    _properties.setSubcollection(UUID.randomUUID()
        .toString());
    _properties.setSrcLocale(info.getSource());
    _properties.setTgtLocale(info.getTarget());
    _properties.setContextAttributes(info.getContextAttributes());
    return result;
  }

  protected void disconnectInternal() {
    try {
      // removeSegments ignores its query, so null deletes every document in this connection's
      // subcollection. Only when that delete fails is the temp directory emptied and the
      // properties dropped; after a successful delete the properties stay set.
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
    // The expected type follows the in-RAM flag taken from the connection info, which setInRam can
    // change later.
    if (_inRam) {
      return SolrServerType.INRAM_TEMP_TM;
    }

    return SolrServerType.DISK_TEMP_TM;
  }
}
