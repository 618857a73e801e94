/*
 * Picks the updater adapter for a Solr connector by testing it against the TM, blacklist and
 * glossary abstract connector classes, in that order, and wraps that connector's updater in the
 * matching adapter. getAdapter is protected, so only code in the same package or in subclasses,
 * such as ImporterFactory, can call it.
 */
package org.brarimex.tm3.solr.importer.adapter.factory;

import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.solr.BaseSolrConnector;
import org.brarimex.tm3.solr.blacklist.AbstractSolrBlacklistConnector;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.importer.adapter.IUpdaterAdapter;
import org.brarimex.tm3.solr.importer.adapter.impl.BlacklistUpdaterAdapter;
import org.brarimex.tm3.solr.importer.adapter.impl.GlossaryUpdaterAdapter;
import org.brarimex.tm3.solr.importer.adapter.impl.TmUpdaterAdapter;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;

public class UpdaterAdapterFactory {

  protected static IUpdaterAdapter<?> getAdapter(BaseSolrConnector<?> connector) throws TmException {
    if (connector instanceof AbstractSolrTmConnector) {
      return new TmUpdaterAdapter(((AbstractSolrTmConnector) connector).getUpdater());
    } else if (connector instanceof AbstractSolrBlacklistConnector) {
      return new BlacklistUpdaterAdapter(((AbstractSolrBlacklistConnector) connector).getUpdater());
    } else if (connector instanceof AbstractSolrGlossaryConnector) {
      return new GlossaryUpdaterAdapter(((AbstractSolrGlossaryConnector) connector).getUpdater());
    } else {
      // Thrown for any other BaseSolrConnector; ImporterFactory catches it and throws its own
      // message instead.
      throw new TmException(Messages.getString("UpdaterAdapterFactory.0")); //$NON-NLS-1$
    }
  }

  private UpdaterAdapterFactory() {
  }

}
