/*
 * Tracks segment counts while documents are populated one after another. It keeps running counters
 * for the current document, totals that build up across all documents, and per-document snapshots
 * keyed by the document index. The expected order for each document is
 * initializeCountersPerFile(i), then resetCounters(), then the increment methods while segments
 * are processed, then saveCountersForDocument(i), which copies the running values into the maps.
 */
package org.brarimex.tm3.frequents.populator.source;

import java.util.LinkedHashMap;

public class CountersHolder {

    /**
     * Count segments that have no target
     */
    private int _emptyCount = 0;

    /**
     * populated counters per document
     */
    private final LinkedHashMap<Integer, Integer> _perFileNoTargetCount;
    /**
     * Each map is keyed by the document index given to initializeCountersPerFile and
     * saveCountersForDocument; LinkedHashMap keeps indices in the order they were first put, and
     * putting an existing index again keeps its position.
     */
    private final LinkedHashMap<Integer, Integer> _perFilePopulatedCount;
    private final LinkedHashMap<Integer, Integer> _perFilePrePopulatedCount;
    private final LinkedHashMap<Integer, Integer> _perFileSegmentCount;

    /**
     * Count all segments successfully populated for a single document
     */
    private int _populatedCount = 0;

    /**
     * Count all segments with target but not populated
     */
    private int _prePopulatedCount = 0;

    /**
     * Count all segments for a single document
     */
    private int _segmentCount = 0;

    /**
     * Count all segments successfully populated for the entire source
     */
    private int _totalPopulatedCount;

    /**
     * Count all segments for entire source
     */
    private int _totalSegmentCount;

    public CountersHolder() {
        this._perFilePopulatedCount = new LinkedHashMap<>();
        this._perFilePrePopulatedCount = new LinkedHashMap<>();
        this._perFileSegmentCount = new LinkedHashMap<>();
        this._perFileNoTargetCount = new LinkedHashMap<>();
    }

    public int getEmptyCount() {
        return this._emptyCount;
    }

    public LinkedHashMap<Integer, Integer> getPerFileNoTargetCount() {
        return this._perFileNoTargetCount;
    }

    public LinkedHashMap<Integer, Integer> getPerFilePopulatedCount() {
        return this._perFilePopulatedCount;
    }

    public LinkedHashMap<Integer, Integer> getPerFilePrePopulatedCount() {
        return this._perFilePrePopulatedCount;
    }

    public LinkedHashMap<Integer, Integer> getPerFileSegmentCount() {
        return this._perFileSegmentCount;
    }

    public int getPopulatedCount() {
        return this._populatedCount;
    }

    public int getPrePopulatedCount() {
        return this._prePopulatedCount;
    }

    public int getSegmentCount() {
        return this._segmentCount;
    }

    public int getTotalPopulatedCount() {
        return this._totalPopulatedCount;
    }

    public int getTotalSegmentCount() {
        return this._totalSegmentCount;
    }

    public void incrementEmptyCount() {
        this._emptyCount = this._emptyCount + 1;
    }

    /**
     * Raises the running-document count and the cross-document total in one call, so the two
     * always move together.
     */
    public void incrementPopulatedCounters() {
        this._totalPopulatedCount = this._totalPopulatedCount + 1;
        this._populatedCount = this._populatedCount + 1;
    }

    public void incrementPrepopulatedCounter() {
        this._prePopulatedCount = this._prePopulatedCount + 1;
    }

    public void incrementSegmentCount() {
        this._totalSegmentCount = this._totalSegmentCount + 1;
        this._segmentCount = this._segmentCount + 1;
    }

    /**
     * Seeds zeros so that every map has an entry for index i even if the document fails before
     * saveCountersForDocument runs.
     */
    public void initializeCountersPerFile(int i) {
        getPerFilePopulatedCount().put(i, 0);
        getPerFilePrePopulatedCount().put(i, 0);
        getPerFileSegmentCount().put(i, 0);
        getPerFileNoTargetCount().put(i, 0);

    }

    /**
     * Clears only the per-document running counters and leaves both totals intact; after documents
     * of 3 and 5 segments, getSegmentCount() is 5 while getTotalSegmentCount() is 8.
     */
    public void resetCounters() {
        this._segmentCount = 0;
        this._populatedCount = 0;
        this._prePopulatedCount = 0;
        this._emptyCount = 0;
    }

    /**
     * The running empty count is stored as the document's no-target count; this must run before
     * resetCounters for the next document, or the values are lost.
     */
    public void saveCountersForDocument(int i) {
        getPerFilePopulatedCount().put(i, getPopulatedCount());
        getPerFilePrePopulatedCount().put(i, getPrePopulatedCount());
        getPerFileSegmentCount().put(i, getSegmentCount());
        getPerFileNoTargetCount().put(i, getEmptyCount());
    }
}
