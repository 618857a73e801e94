/*
 * Turns an IUpdaterAdapter into the importer's ImportConnector. addItems sends each batch to the
 * wrapped adapter with the stored update option and keepNewer flag, then copies the committed and
 * processed counts, the error and the error messages into a new ImportResult. Set both values
 * before importing, or APPEND and false apply.
 */
package org.brarimex.tm3.solr.importer.adapter.impl;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.importer.ImportConnector;
import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.importer.model.ImporterOptions;
import org.brarimex.tm3.solr.importer.adapter.IUpdaterAdapter;

public class UpdaterToImportConnectorAdapter<T> implements ImportConnector<T> {

  private IUpdaterAdapter<T> _updater;

  private UpdateOption _option = UpdateOption.APPEND;

  private boolean _keepNewer;

  public UpdaterToImportConnectorAdapter(IUpdaterAdapter<T> updater) {
    _updater = updater;
  }

  /**
   * The ImporterOptions argument is never read, so per-call options can't change the update
   * option; only setUpdateOption can.
   */
  public ImportResult addItems(List<T> itemsBatch, ImporterOptions option) {
    BatchProcessResult result = _updater.addItems(itemsBatch, _option, _keepNewer);
    ImportResult importResult = new ImportResult();
    importResult.setCommittedItems(result.getCommittedItems());
    importResult.setProcessedItems(result.getProcessedItems());
    importResult.setError(result.getError());
    importResult.setErrorMessages(result.getErrorMessages());
    return importResult;
  }

  public boolean isKeepNewer() {
    return _keepNewer;
  }

  public void setKeepNewer(boolean keepNewer) {
    _keepNewer = keepNewer;
  }

  public void setUpdateOption(UpdateOption updateOption) {
    _option = updateOption;
  }
}
