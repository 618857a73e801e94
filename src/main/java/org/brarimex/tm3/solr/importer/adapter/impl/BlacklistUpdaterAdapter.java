/*
 * Adapts an IBlacklistUpdater to IUpdaterAdapter by passing each batch and the update option to
 * addTerms.
 */
package org.brarimex.tm3.solr.importer.adapter.impl;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.solr.importer.adapter.IUpdaterAdapter;

public class BlacklistUpdaterAdapter implements IUpdaterAdapter<BlacklistTerm> {

  private IBlacklistUpdater _updater;

  public BlacklistUpdaterAdapter(IBlacklistUpdater updater) {
    _updater = updater;
  }

  @Override
  public BatchProcessResult addItems(List<BlacklistTerm> itemsBatch, UpdateOption updateOption, boolean keepNewer) {
    return _updater.addTerms(itemsBatch, updateOption);
  }
}
