/*
 * Groups revision positions by phase name into a jagged matrix with one row per distinct phase.
 * Positions within a row stay ascending, but rows come out in reverse order of each phase's first
 * appearance. For example, phases A, B, A map to A:[0,2] and B:[1], giving [[1],[0,2]]. An empty
 * list gives zero rows.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhaseRevisionMapper {

  public int[][] mapRevisions(List<Revision> revisions) {

    Map<String, List<Integer>> phasesRevisionsMap = generateMap(revisions);

    return convertMapIntoMatrix(phasesRevisionsMap);
  }

  private int[][] convertMapIntoMatrix(Map<String, List<Integer>> phasesRevisionsMap) {

    int[][] phasesRevisionIndices = new int[phasesRevisionsMap.size()][];
    // Rows are filled from the last one backwards, which reverses the first-appearance order of
    // the LinkedHashMap.
    int phaseIndex = phasesRevisionsMap.size() - 1;

    for (List<Integer> phaseIndices : phasesRevisionsMap.values()) {
      phasesRevisionIndices[phaseIndex] = new int[phaseIndices.size()];
      for (int revIndex = 0; revIndex < phaseIndices.size(); revIndex++) {
        phasesRevisionIndices[phaseIndex][revIndex] = phaseIndices.get(revIndex);
      }
      phaseIndex--;
    }
    return phasesRevisionIndices;

  }

  private Map<String, List<Integer>> generateMap(List<Revision> revisions) {
    Map<String, List<Integer>> phasesRevisionsMap = new LinkedHashMap<>();
    int index = 0;
    for (Revision revision : revisions) {
      String phase = revision.getPhaseName();
      List<Integer> list = phasesRevisionsMap.computeIfAbsent(phase, k -> new ArrayList<>());
      list.add(Integer.valueOf(index++));
    }
    return phasesRevisionsMap;
  }

}
