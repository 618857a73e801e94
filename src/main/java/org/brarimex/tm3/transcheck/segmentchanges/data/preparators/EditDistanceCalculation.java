/*
 * Computes a Levenshtein edit distance for each target revision of a segment, comparing the target
 * text at column 0 of a phase row with that at column 0 of the preceding row when that row is
 * non-empty; every other revision gets NO_EDIT_DISTANCE. Each computed distance also updates the
 * caller's phaseChanges map, creating a DirtinessStatus per phase name on first use and
 * overwriting its values when the phase recurs.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class EditDistanceCalculation {

    /**
     * Marks a revision with no comparison; real distances are never negative.
     */
    public static final int NO_EDIT_DISTANCE = -1;

    private final LevenshteinDistance _levenshteinDistance = new LevenshteinDistance();

    public int[] calculateEditDistance(SegmentDataHolder segmentDataHolder, Map<String, DirtinessStatus> phaseChanges) {

        List<Revision> revisions = segmentDataHolder.getTargetRevisions();

        int[] editDistance = new int[revisions.size()];

        for (int index = 0; index < revisions.size(); index++) {
            editDistance[index] = getEditDistanceForRevision(revisions,
                    segmentDataHolder.getPhaseTargetRevisionIndices(), index, phaseChanges);
        }

        return editDistance;
    }

    private int getEditDistanceForRevision(List<Revision> revisions, int[][] phaseRevisionIndices, int index,
            Map<String, DirtinessStatus> phaseChanges) {

        int editDistance = NO_EDIT_DISTANCE;

        // Only the first revision of a phase is compared, against the first revision of the preceding phase row
        for (int i = 0; i < phaseRevisionIndices.length; i++) {
            if (phaseRevisionIndices[i].length != 0 && (index == phaseRevisionIndices[i][0])) {
                // Predecrement moves i to the preceding row; the break below ends the loop, so the
                // altered counter is never stepped again. Example: rows {{0},{2,1}} give revision
                // 2 its distance to revision 0, while revisions 1 and 0 get -1.
                boolean canCalculateEditDistance = --i > -1 && phaseRevisionIndices[i].length != 0;
                if (canCalculateEditDistance) {
                    Revision firstRevision = revisions.get(index);
                    String firstRev = firstRevision.getTarget().getTextWithWhite();

                    int previousPhaseLastRevisionIndex = phaseRevisionIndices[i][0];
                    String secondRev = revisions.get(previousPhaseLastRevisionIndex).getTarget().getTextWithWhite();

                    String phaseName = firstRevision.getPhaseName();

                    DirtinessStatus changed = phaseChanges.computeIfAbsent(phaseName, k -> new DirtinessStatus());

                    // The longer length bounds the possible distance; equal lengths pick
                    // secondRev, which has the same length.
                    String longerRevisionString = firstRev.length() > secondRev.length() ? firstRev : secondRev;
                    changed.setEdRevisionLength(longerRevisionString.length());
                    changed.setRevisionLength(firstRev.length());

                    // Both texts must be non-null, since LevenshteinDistance.apply rejects null
                    // input.
                    editDistance = getLevenshteinDistance().apply(firstRev, secondRev);

                    changed.setEdValue(editDistance);
                }

                break;
            }
        }

        return editDistance;
    }

    private LevenshteinDistance getLevenshteinDistance() {
        return _levenshteinDistance;
    }

}
