/*
 * Adapts an ITmUpdater to IUpdaterAdapter by packing each batch into a TmUpdateRequest and calling
 * updateSegments.
 */
package org.brarimex.tm3.solr.importer.adapter.impl;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.solr.importer.adapter.IUpdaterAdapter;

public class TmUpdaterAdapter implements IUpdaterAdapter<XliffSegment> {
  private ITmUpdater _updater;

  public TmUpdaterAdapter(ITmUpdater updater) {
    _updater = updater;
  }

  @Override
  public BatchProcessResult addItems(List<XliffSegment> itemsBatch, UpdateOption updateOption, boolean keepNewer) {
    // Unlike in the glossary and blacklist adapters, keepNewer reaches the updater here, inside
    // the request; the two other request arguments are left null.
    return _updater.updateSegments(new TmUpdateRequest(itemsBatch, updateOption, null, null, keepNewer));
  }
}
