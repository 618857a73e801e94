/*
 * Marks a segment's phases as measured when the revision picked for that phase carries the machine
 * translation suggestion qualifier. locateMeasuredTarget picks one revision per phase from the
 * holder's per-phase index rows. measure then writes the measured flag, the segment word count and
 * the revision's target text length into that phase's DirtinessStatus.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class MeasuredSegmentDataProvider {

  public void locateMeasuredTarget(SegmentDataHolder segmentDataHolder, Map<String, DirtinessStatus> phaseChanges) {

    List<Revision> revisions = segmentDataHolder.getTargetRevisions();

    Map<String, Revision> lastRevisionsPerPhase = new LinkedHashMap<>();

    // Each row of the index matrix holds one phase's positions in the revision list.
    for (int index = 0; index < segmentDataHolder.getPhaseTargetRevisionIndices().length; index++) {
      collectLastRevisionOfAllPhases(lastRevisionsPerPhase, revisions,
          segmentDataHolder.getPhaseTargetRevisionIndices()[index]);
    }

    // Nothing is marked when no row yielded a revision, for example when every row is empty.
    if (MapUtils.isNotEmpty(lastRevisionsPerPhase)) {
      measure(lastRevisionsPerPhase, phaseChanges, segmentDataHolder.getSegment().getWordCount());
    }
  }

  private void collectLastRevisionOfAllPhases(Map<String, Revision> lastRevisionsPerPhase, List<Revision> revisions,
      int[] phaseRevisionIndices) {
    if (phaseRevisionIndices.length == 0) {
      return;
    }
    // Only the first index of a row is used. It is keyed by that revision's own phase name, so a
    // later row with the same name replaces the earlier entry.
    int lastPhaseIndexNumber = phaseRevisionIndices[0];
    Revision currentRevision = revisions.get(lastPhaseIndexNumber);
    String phaseName = currentRevision.getPhaseName();
    lastRevisionsPerPhase.put(phaseName, currentRevision);
  }

  private boolean isMeasured(Revision currentRevision) {
    return XliffTargetStateQualifierEnum.MT_SUGGESTION == currentRevision.getStateQualifier();
  }

  private void measure(Map<String, Revision> lastRevisionsPerPhase, Map<String, DirtinessStatus> phaseChanges,
      int wordCount) {

    Revision currentRevision;
    // measured and revisionLength persist across loop iterations and change only when the phase
    // has a collected revision.
    boolean measured = false;

    int revisionLength = 0;

    for (Map.Entry<String, DirtinessStatus> revisionChangesEntry : phaseChanges.entrySet()) {
      String phaseName = revisionChangesEntry.getKey();
      currentRevision = lastRevisionsPerPhase.get(phaseName);

      if (currentRevision != null) {
        measured = isMeasured(currentRevision);
      }

      // The key comes from the map being iterated, so this returns the existing status; a new one
      // is inserted only if the mapped value is null.
      DirtinessStatus changed = phaseChanges.computeIfAbsent(phaseName, k -> new DirtinessStatus());

      if (measured) {
        changed.setMeasuredSegment(true);
        changed.setMeasuredWords(wordCount);

        revisionLength = updateRevisionLength(revisionLength, currentRevision);
        changed.setRevisionLength(revisionLength);
      }
    }
  }

  private int updateRevisionLength(int revisionLength, Revision currentRevision) {
    if (currentRevision != null && currentRevision.getTarget() != null) {
      // The length counts the target text including whitespace; the previous value is kept when
      // there is no revision or no target.
      revisionLength = currentRevision.getTarget().getTextWithWhite().length();
    }
    return revisionLength;
  }

}
