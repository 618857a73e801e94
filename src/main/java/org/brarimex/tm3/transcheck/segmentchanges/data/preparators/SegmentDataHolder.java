/*
 * Holds everything computed for one XLIFF segment: its revision lists, filtered and per-phase
 * revision indices, highlighted content, edit distances and per-phase dirtiness status, all filled
 * in by SegmentDataHolderPreparator. It is a plain mutable bean. Each setter stores the given
 * reference, and each getter returns that same reference, so arrays, lists and the map are shared
 * with whoever set them. Only the current segment state is fixed at construction; every other
 * field stays null until its setter is called.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public class SegmentDataHolder {

  /**
   * Never null, because the constructor substitutes a fresh CurrentSegmentState for a null
   * argument, so callers can write into it without checking.
   */
  private final CurrentSegmentState _currentSegmentState;
  private int[] _editDistances;
  private int[] _filteredSourceRevisionsIndices;
  /**
   * Positions into the target revision list; the preparator reads each one with get(index) on that
   * list.
   */
  private int[] _filteredTargetRevisionsIndices;
  private List<HighlightedContent> _highlightedSourceContent;
  private List<HighlightedContent> _highlightedTargetContent;
  private List<String> _phases;
  private int[][] _phaseSourceRevisionIndices;
  private int[][] _phaseTargetRevisionIndices;
  private XliffSegment _segment;
  /**
   * The preparator sets an empty list here when the segment has one source revision or none.
   */
  private List<Revision> _sourceRevisions;
  private List<Revision> _targetRevisions;
  /**
   * Package-private, unlike the other fields, so code in this package can reach it without the
   * accessor; keyed by phase name.
   */
  Map<String, DirtinessStatus> _phasesDirtinessStatus;

  /**
   * Passing null makes the other constructor create a default CurrentSegmentState.
   */
  public SegmentDataHolder() {
    this(null);
  }

  public SegmentDataHolder(CurrentSegmentState currentSegmentState) {
    _currentSegmentState = (currentSegmentState == null) ? new CurrentSegmentState() : currentSegmentState;
  }

  public CurrentSegmentState getCurrentSegmentState() {
    return _currentSegmentState;
  }

  /**
   * Stays null unless the preparator was told to show edit distances, since it only calls the
   * setter under that option.
   */
  public int[] getEditDistances() {
    return _editDistances;
  }

  public int[] getFilteredSourceRevisionsIndices() {
    return _filteredSourceRevisionsIndices;
  }

  public int[] getFilteredTargetRevisionsIndices() {
    return _filteredTargetRevisionsIndices;
  }

  public List<HighlightedContent> getHighlightedSourceContent() {
    return _highlightedSourceContent;
  }

  public List<HighlightedContent> getHighlightedTargetContent() {
    return _highlightedTargetContent;
  }

  public List<String> getPhases() {
    return _phases;
  }

  public Map<String, DirtinessStatus> getPhasesDirtinessStatus() {
    return _phasesDirtinessStatus;
  }

  public int[][] getPhaseSourceRevisionIndices() {
    return _phaseSourceRevisionIndices;
  }

  public int[][] getPhaseTargetRevisionIndices() {
    return _phaseTargetRevisionIndices;
  }

  public XliffSegment getSegment() {
    return _segment;
  }

  public List<Revision> getSourceRevisions() {
    return _sourceRevisions;
  }

  public List<Revision> getTargetRevisions() {
    return _targetRevisions;
  }

  /**
   * Keeps the caller's array itself, so later changes to it show through the getter.
   */
  public void setEditDistances(int[] editDistances) {
    _editDistances = editDistances;
  }

  public void setFilteredSourceRevisionsIndices(int[] filteredSourceRevisionsIndices) {
    _filteredSourceRevisionsIndices = filteredSourceRevisionsIndices;
  }

  public void setFilteredTargetRevisionsIndices(int[] filteredTargetRevisionsIndices) {
    _filteredTargetRevisionsIndices = filteredTargetRevisionsIndices;
  }

  public void setHighlightedSourceContent(List<HighlightedContent> highlightedSourceContent) {
    _highlightedSourceContent = highlightedSourceContent;
  }

  public void setHighlightedTargetContent(List<HighlightedContent> highlightedTargetContent) {
    _highlightedTargetContent = highlightedTargetContent;
  }

  public void setPhases(List<String> phases) {
    _phases = phases;
  }

  public void setPhasesDirtinessStatus(Map<String, DirtinessStatus> phasesDirtinessStatus) {
    _phasesDirtinessStatus = phasesDirtinessStatus;
  }

  public void setPhaseSourceRevisionIndices(int[][] phaseSourceRevisionIndices) {
    _phaseSourceRevisionIndices = phaseSourceRevisionIndices;
  }

  public void setPhaseTargetRevisionIndices(int[][] phaseTargetRevisionIndices) {
    _phaseTargetRevisionIndices = phaseTargetRevisionIndices;
  }

  public void setSegment(XliffSegment segment) {
    _segment = segment;
  }

  public void setSourceRevisions(List<Revision> sourceRevisions) {
    _sourceRevisions = sourceRevisions;
  }

  public void setTargetRevisions(List<Revision> targetRevisions) {
    _targetRevisions = targetRevisions;
  }
}
