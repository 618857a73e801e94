/*
 * Adapts an IGlossaryUpdater to IUpdaterAdapter by passing each batch and the update option to
 * addTerms.
 */
package org.brarimex.tm3.solr.importer.adapter.impl;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.importer.adapter.IUpdaterAdapter;

public class GlossaryUpdaterAdapter implements IUpdaterAdapter<Term> {

  private IGlossaryUpdater _updater;

  public GlossaryUpdaterAdapter(IGlossaryUpdater updater) {
    _updater = updater;
  }

  @Override
  public BatchProcessResult addItems(List<Term> itemsBatch, UpdateOption updateOption, boolean keepNewer) {
    return _updater.addTerms(itemsBatch, updateOption);
  }
}
