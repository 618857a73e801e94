/*
 * Updater contract for the repetition cache that adds a batch append of repetition segments to the
 * standard translation-memory updater operations.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.tm.RepetitionSegment;

public interface ICacheUpdater extends ITmUpdater {

  BatchProcessResult appendRepetitions(List<RepetitionSegment> segments) throws TmException;
}
