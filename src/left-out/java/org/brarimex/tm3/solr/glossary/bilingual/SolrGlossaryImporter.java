/*
 * Reads terms from a glossary reader and commits them in batches to the Solr glossary through the
 * connector's updater, and it can also validate a reader without importing. importTerms reports a
 * null reader or a read-only adapter as a failed result instead of throwing. Otherwise it lets
 * AbstractImporter.importItems drive the reader through a callback that prepares, reads, commits,
 * gives statistics and closes. Batch size comes from the adapter. validateTerms throws on a null
 * reader and passes the work to the reader.
 */
package org.brarimex.tm3.solr.glossary.bilingual;

import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossaryReader;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.impl.AbstractImporter;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.SolrGlossaryAdapter;

/**
 * @deprecated
 */
@Deprecated
public class SolrGlossaryImporter extends AbstractImporter<Term> implements IGlossaryImporter {

  private IGlossaryConnector _connector;
  private SolrGlossaryAdapter _adapter;
  private SolrGlossaryUpdater _updater;

  public SolrGlossaryImporter(AbstractSolrGlossaryConnector<?> connector) {
    _connector = connector;
    _adapter = connector.getAdapter();
    // The cast throws ClassCastException at construction if the connector's updater is not a
    // SolrGlossaryUpdater.
    _updater = (SolrGlossaryUpdater) connector.getUpdater();
  }

  @Override
  public BatchProcessResult importTerms(final IGlossaryReader reader, final UpdateOption option,
      ProcessStatusListener listener) {
    if (reader == null) {
      // The failure carries zero counts and a TmException, and no reading is started.
      return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrGlossaryImporter.0"))); //$NON-NLS-1$
    }

    // Read-only is checked before the reader is prepared, so a read-only glossary is never
    // touched.
    if (getAdapter().isReadOnly()) {
      return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrGlossaryImporter.1"))); //$NON-NLS-1$
    }

    return importItems(listener, option, getAdapter().getImportBatchSize(), new ImportCallback<Term>() {

      @Override
      public void closeReader() {
        reader.close();
      }

      @Override
      public BatchProcessResult commit(List<Term> items, UpdateOption options) {
        // Each batch is committed through the updater's addTerms with the option that importItems
        // passes.
        return _updater.addTerms(items, options);
      }

      @Override
      public void handleFaultyItem(Term item) {
        // Don't need special handling
      }

      @Override
      public void prepareReader() throws TmException {
        // The reader is prepared against the connector itself, not the adapter.
        reader.prepareReader(getConnector());
      }

      @Override
      public Term read() {
        return reader.readTerm();
      }

      @Override
      public ImportStatistics stats() {
        return reader.getStatistics();
      }
    });
  }

  @Override
  public void setTermCount(int termCount) {
    // The term count is kept in the base class through setItemCount.
    setItemCount(termCount);
  }

  @Override
  public ImportStatistics validateTerms(final IGlossaryReader reader, ProcessStatusListener listener)
      throws TmException {
    if (reader == null) {
      // Unlike importTerms, validation throws for a null reader instead of returning a result.
      throw new TmException(Messages.getString("SolrGlossaryImporter.2")); //$NON-NLS-1$
    }

    return validate(listener, new ValidationCallback() {

      @Override
      public void prepareReader() throws TmException {
        reader.prepareReader(getConnector());
      }

      @Override
      public ImportStatistics validate(ProcessStatusListener listener) throws TmException {
        return reader.validateTerms(listener);
      }

    });
  }

  private SolrGlossaryAdapter getAdapter() {
    return _adapter;
  }

  private IGlossaryConnector getConnector() {
    return _connector;
  }

}
