/*
 * Gives the TM, glossary and blacklist updaters one batch-insert signature: items, an update
 * option and a keepNewer flag.
 */
package org.brarimex.tm3.solr.importer.adapter;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.UpdateOption;

public interface IUpdaterAdapter<T> {

  BatchProcessResult addItems(List<T> itemsBatch, UpdateOption updateOption, boolean keepNewer);
}
