/*
 * Turns one XliffSegment into a SegmentData in two steps. A SegmentDataHolderPreparator builds a
 * SegmentDataHolder from the segment, the requested phases, every phase in the file and the
 * configuration. A SegmentDataHolderTransformer then converts that holder, using the
 * configuration's show-all-segments and show-all-sources flags. Both collaborators can be
 * injected, and the protected getters let subclasses substitute them.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporterConfiguration;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;

public class SegmentDataCollector {

    private final SegmentDataHolderPreparator _dataHolderPreparator;

    private final SegmentDataHolderTransformer _dataHolderTransformer;

    public SegmentDataCollector() {
        // Delegates with nulls so both collaborators fall back to their default instances.
        this(null, null);
    }

    public SegmentDataCollector(SegmentDataHolderPreparator dataHolderPreparator,
        SegmentDataHolderTransformer dataHolderTransformer) {

        // A null argument is replaced by a new default instance, so both fields are never null
        // after construction.
        _dataHolderPreparator = dataHolderPreparator != null ? dataHolderPreparator
                : new SegmentDataHolderPreparator();
        _dataHolderTransformer = dataHolderTransformer != null ? dataHolderTransformer
                : new SegmentDataHolderTransformer();
    }

    /**
     * The preparator must run first because the transformer consumes its holder; configuration
     * must be non-null since its flags are read here.
     */
    public SegmentData populateSegmentData(XliffSegment segment, List<String> providedPhases,
        List<String> allPhasesFromFile, SegmentChangesReporterConfiguration configuration) {
        SegmentDataHolder segmentDataHolder =
            getDataHolderPreparator().prepareDataHolder(segment, providedPhases, allPhasesFromFile, configuration);
        return getDataHolderTransformer()
            .transform(segmentDataHolder, configuration.isShowAllSegments(), configuration.isShowAllSources());
    }

    protected SegmentDataHolderPreparator getDataHolderPreparator() {
        return _dataHolderPreparator;
    }

    protected SegmentDataHolderTransformer getDataHolderTransformer() {
        return _dataHolderTransformer;
    }
}
