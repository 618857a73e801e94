/*
 * Totals editing time per phase for one segment. calculateSET takes the filtered target revision
 * indices from a SegmentDataHolder and calls calculate for each one. calculate finds the phase
 * whose revision block starts at that index, then adds the editing time of its non-review
 * revisions into the caller's map, keyed by phase name. Because the map is created by the caller
 * and only added to, totals build up across every index and across repeated calls with the same
 * map.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.List;
import java.util.Map;

public class SETDataProvider {

    /**
     * The revision list and filtered indices are read once, while the phase index table and word
     * count are fetched again for every filtered index.
     */
    public void calculateSET(final SegmentDataHolder segmentDataHolder,
        final Map<String, DirtinessStatus> phaseChanges) {
        List<Revision> revisions = segmentDataHolder.getTargetRevisions();
        int[] filteredRevisionsIndices = segmentDataHolder.getFilteredTargetRevisionsIndices();
        for (int index = 0; index < filteredRevisionsIndices.length; index++) {
            calculate(revisions, segmentDataHolder.getPhaseTargetRevisionIndices(),
                    filteredRevisionsIndices[index], phaseChanges, segmentDataHolder.getSegment().getWordCount());
        }
    }

    private void calculate(List<Revision> revisions, int[][] phaseRevisionIndices, int index,
        Map<String, DirtinessStatus> phaseChanges, long wordCount) {
        // Only the phase whose first revision sits at the given index is accumulated; the first phase is skipped
        for (int i = 0; i < phaseRevisionIndices.length; i++) {
            // A phase with no revisions can never match, and a phase only matches when the given
            // index is exactly the position of its first revision.
            if (phaseRevisionIndices[i].length == 0 || index != phaseRevisionIndices[i][0]) {
                continue;
            }
            if (i > 0) {
                // Assumes a phase's revisions sit contiguously from its first index, so the block
                // length equals that phase's index count; for table {{0,1},{2,3,4}} and index 2
                // this takes revisions 2 to 4.
                List<Revision> phaseRevisions = revisions.subList(index, index + phaseRevisionIndices[i].length);
                phaseRevisions.stream().filter(revision -> !(revision instanceof ReviewXliffRevision)).forEach(
                    revision -> {
                        // The entry is keyed by each revision's own phase name, not by the matched
                        // table row, and is created empty the first time a name appears.
                        DirtinessStatus changed =
                            phaseChanges.computeIfAbsent(revision.getPhaseName(), k -> new DirtinessStatus());
                        changed.setEditingTime(changed.getEditingTime() + revision.getEditingTime());
                    });
            }
            // Stops after the first matching row, so at most one phase is accumulated per index.
            break;
        }
    }
}
