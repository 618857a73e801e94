/*
 * Base for connectors that hold a Solr client of type T and check a server's reported type and
 * version against what the subclass expects. Subclasses supply the expected type, and
 * assertServerInfo compares the type before the version, so a type mismatch is reported as a load
 * failure before any version check runs.
 */
package org.brarimex.tm3.solr;

import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.TmLoadRepositoryException;
import org.brarimex.tm3.api.TmUnsupportedRepositoryVersionException;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.commonlayer.model.SolrServerType;

public abstract class BaseSolrConnector<T extends ISolrClient> extends AbstractConnector {

  private final T _client;

  protected BaseSolrConnector(ConnectionInfo connectionInfo, T client) {
    super(connectionInfo);
    _client = client;
  }

  public T getClient() {
    return _client;
  }

  protected void assertServerInfo(final SolrServerInfo info)
      throws TmUnsupportedRepositoryVersionException, TmLoadRepositoryException {

    final SolrServerType type = getExpectedRepositoryType();

    if (!type.equals(info.getType())) {
      throw new TmLoadRepositoryException(
          String.format(Messages.getString("BaseSolrConnector.0"), type.name(), info.getType().name())); //$NON-NLS-1$
    }

    // The expected version comes from the expected type itself, and only an exact match passes.
    if (!type.getVersion().equals(info.getVersion())) {
      throw new TmUnsupportedRepositoryVersionException(
          String.format(Messages.getString("BaseSolrConnector.1"), info.getVersion())); //$NON-NLS-1$
    }
  }

  protected abstract SolrServerType getExpectedRepositoryType();
}
