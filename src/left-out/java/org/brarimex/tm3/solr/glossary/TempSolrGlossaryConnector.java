/*
 * Connects a glossary adapter to an embedded Solr store at a temporary directory, and empties that
 * store again on disconnect. connectInternal checks the directory path and has the client fill a
 * server header for it. It then builds server info from the connection info and that header,
 * checks it, and only after that configures and installs a new adapter with a random subcollection
 * id. disconnectInternal removes all terms through the updater while an adapter is still set, and
 * then clears the adapter.
 */
package org.brarimex.tm3.solr.glossary;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.glossary.info.TempSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.util.ExceptionHelper;

/**
 * Connectivity to Temporary Solr Glossary
 */
public class TempSolrGlossaryConnector extends AbstractSolrGlossaryConnector<IEmbeddedSolrClient> {

  private static final Log _logger = LogFactory.getLog(TempSolrGlossaryConnector.class);

  /**
   * Directory path handed to the embedded client and the adapter. It is public, so it can be
   * changed after construction, and connect rejects it if it is null or empty at that time.
   */
  public String _tempDir;

  public TempSolrGlossaryConnector(TempSolrGlossaryConnectionInfo connectionInfo, IEmbeddedSolrClient client,
      String tempDir) {
    super(connectionInfo, client);
    _tempDir = tempDir;
  }

  @Override
  protected ServerInfo connectInternal() throws TmException {
    TempSolrGlossaryConnectionInfo info = (TempSolrGlossaryConnectionInfo) getConnectionInfo();

    SolrGlossaryAdapter adapter = getAdapterInstance(info);

    // StringUtils.isEmpty is true for both null and "", so either one fails here before the client
    // is used.
    if (StringUtils.isEmpty(_tempDir)) {
      throw new TmException(Messages.getString("TempSolrGlossaryConnector.0")); //$NON-NLS-1$
    }

    IEmbeddedSolrClient client = getClient();

    SolrServerHeader header = new SolrServerHeader();

    // exists fills the header passed in, and its name, version and type are read below, so this
    // call must come first. Any exception is wrapped by ExceptionHelper with a localized message.
    try {
      client.exists(_tempDir, header);
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, Messages.getString("TempSolrGlossaryConnector.1")); //$NON-NLS-1$
    }

    adapter.setCollection(header.getName());

    // A new random UUID is made on each connect, so repeated connections to the same directory get
    // different subcollection ids.
    String subcollection = UUID.randomUUID()
                               .toString();

    SolrServerInfo result = new SolrServerInfo(info.getName(), info.getSource(), info.getTarget(),
        header.getVersion());

    result.setReadOnly(info.isReadOnly());
    result.setType(header.getType());

    // This check runs before any adapter setter, so if it throws, setAdapter below is never
    // reached and the connector keeps its previous adapter.
    assertServerInfo(result);

    adapter.setSourceLocale(info.getSource());
    adapter.setTargetLocale(info.getTarget());
    adapter.setConnectionName(info.getName());
    adapter.setServerName("TempGlossary"); //$NON-NLS-1$
    adapter.setSubCollectionId(subcollection);
    adapter.setPath(_tempDir);
    adapter.setReadOnly(info.isReadOnly());

    // The adapter is installed only after every setter above has run, so other code never sees a
    // half-configured adapter.
    setAdapter(adapter);

    return result;
  }

  @Override
  protected void disconnectInternal() {
    // Terms are removed only while an adapter is installed. A failure is logged as a warning and
    // not rethrown, so the adapter is cleared in every case.
    if (getAdapter() != null) {
      try {
        getUpdater().removeAllTerms();
      } catch (TmException e) {
        if (_logger.isWarnEnabled()) {
          _logger.warn(Messages.getString("TempSolrGlossaryConnector.4")); //$NON-NLS-1$
        }
      }
    }

    setAdapter(null);
  }

  @Override
  protected SolrServerType getExpectedRepositoryType() {
    return SolrServerType.TEMP_GLOSSARY;
  }
}
