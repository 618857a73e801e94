/*
 * Builds an Importer for a Solr connector. getImporter checks the configured connector, picks the
 * item type from the connector's interface, and puts an import connector and an update
 * preprocessor on the configuration. getImportConnector gets the connector's updater adapter from
 * UpdaterAdapterFactory, wraps it in an UpdaterToImportConnectorAdapter and copies the update
 * option and keepNewer flag onto it. The configuration is changed in place, so the caller's object
 * ends up holding the connector and preprocessor of the returned Importer.
 */
package org.brarimex.tm3.solr.importer.adapter.factory;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.importer.IImporter;
import org.brarimex.tm3.importer.ImportConnector;
import org.brarimex.tm3.importer.impl.Importer;
import org.brarimex.tm3.importer.model.ImporterConfiguration;
import org.brarimex.tm3.importer.preprocessor.UpdatePreprocessor;
import org.brarimex.tm3.importer.preprocessor.impl.DefaultUpdatePreprocessor;
import org.brarimex.tm3.solr.BaseSolrConnector;
import org.brarimex.tm3.solr.importer.adapter.IUpdaterAdapter;
import org.brarimex.tm3.solr.importer.adapter.impl.UpdaterToImportConnectorAdapter;
import org.brarimex.tm3.solr.importer.model.SolrImporterConfiguration;
import org.brarimex.tm3.solr.importer.processor.TmUpdatePreprocessor;

public class ImporterFactory {

  /**
   * Creates an instance of Importer based on connector type. Also it initializes
   * importer configuration with appropriate connector and update preprocessor
   * implementation. If connector is not one of three connector types (TmConnector,
   * GlossaryConnector, BlacklistConnector) it throws a TmException.
   *
   * @param configuration
   *          configuration parameters
   * @return instance of IImporter interface
   * @throws TmException
   */
  public static IImporter getImporter(SolrImporterConfiguration configuration) throws TmException {
    // config is the same object as configuration, seen through its base type, so the setters below
    // change the caller's configuration.
    ImporterConfiguration config = configuration;
    if (configuration.getSolrConnector() == null) {
      throw new TmException(Messages.getString("SolrImporterFactory.0")); //$NON-NLS-1$
    }

    // The null test must come first: instanceof is false for null, so a null connector would
    // otherwise fail here with the wrong message.
    if (!(configuration.getSolrConnector() instanceof BaseSolrConnector)) {
      throw new TmException(Messages.getString("SolrImporterFactory.1")); //$NON-NLS-1$
    }

    // The branches are tried in the order TM, glossary, blacklist, so a connector that implements
    // more than one of these interfaces takes the first matching path. Only the TM path uses a
    // preprocessor that receives the connector, the update option and keepNewer.
    if (configuration.getSolrConnector() instanceof ITmConnector) {
      ImportConnector<XliffSegment> updater = getImportConnector(configuration);
      UpdatePreprocessor<XliffSegment> preprocessor = new TmUpdatePreprocessor(configuration.getSolrConnector(),
                                                                               configuration.getUpdateOption(),
                                                                               configuration.isKeepNewer());
      config.setConnector(updater);
      config.setUpdatePreprocessor(preprocessor);
      return new Importer(config);
    } else if (configuration.getSolrConnector() instanceof IGlossaryConnector) {
      ImportConnector<Term> updater = getImportConnector(configuration);
      // The glossary and blacklist paths use a DefaultUpdatePreprocessor built with a null
      // argument and cast through the raw type to fit the typed variable.
      UpdatePreprocessor<Term> preprocessor = (UpdatePreprocessor) new DefaultUpdatePreprocessor(null);
      config.setConnector(updater);
      config.setUpdatePreprocessor(preprocessor);
      return new Importer(config);
    } else if (configuration.getSolrConnector() instanceof IBlacklistConnector) {
      ImportConnector<BlacklistTerm> updater = getImportConnector(configuration);
      UpdatePreprocessor<BlacklistTerm> preprocessor = (UpdatePreprocessor) new DefaultUpdatePreprocessor(null);
      config.setConnector(updater);
      config.setUpdatePreprocessor(preprocessor);
      return new Importer(config);
    }
    // Reached when the connector is a BaseSolrConnector but implements none of the three
    // interfaces.
    throw new TmException(Messages.getString("SolrImporterFactory.2")); //$NON-NLS-1$
  }

  private static <T> UpdaterToImportConnectorAdapter<T> getImportConnector(SolrImporterConfiguration configuration)
                                                                                                                   throws TmException {
    // T is inferred from the variable that getImporter assigns the result to; the cast to
    // IUpdaterAdapter<T> is not checked at runtime.
    try {
      BaseSolrConnector<?> connector = configuration.getSolrConnector();
      UpdaterToImportConnectorAdapter<T> updaterAdapter = new UpdaterToImportConnectorAdapter<>((IUpdaterAdapter<T>) UpdaterAdapterFactory
                                                                                                                                         .getAdapter(connector));
      updaterAdapter.setKeepNewer(configuration.isKeepNewer());
      updaterAdapter.setUpdateOption(configuration.getUpdateOption());
      return updaterAdapter;
    } catch (Throwable e) {
      // Any failure here, including UpdaterAdapterFactory's TmException for an unsupported
      // connector, is rethrown as a TmException with this one message.
      throw new TmException(Messages.getString("SolrImporterFactory.3")); //$NON-NLS-1$
    }
  }

  /**
   * The private constructor stops instantiation; the class offers only static methods.
   */
  private ImporterFactory() {
  }
}
