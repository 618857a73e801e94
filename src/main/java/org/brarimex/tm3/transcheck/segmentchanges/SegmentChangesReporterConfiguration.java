/*
 * Holds the options for one report run as a mutable bean; SegmentChangesReporter reads phases,
 * processes, showEditDistance and hideMtScore and passes the whole object on to the preparator and
 * writer. After construction every boolean is false, both lists and the highlight option are null.
 * Phases and processes must not both be non-empty when the object reaches createReport.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

import java.util.List;

public class SegmentChangesReporterConfiguration {

  /**
   * Default for _includeHiddenSegments, applied in the constructor.
   */
  private static final boolean INCLUDE_HIDDEN_SEGMENTS = false;

  private SegmentChangesDifferenceHighlightOption _diffHighlightOption;

  /**
   * When true, the reporter skips computing average edit distances for the phase totals.
   */
  private boolean _hideMtScore;

  private boolean _includeAllPhasesBefore;

  private boolean _includeHiddenSegments;

  private boolean _includeStateOnlyChanges;

  /**
   * May be null; createReport rejects a configuration where this and _processes are both
   * non-empty.
   */
  private List<String> _phases;

  private List<String> _processes;

  private boolean _showAllSegments;

  /**
   * Final, with no setter, and set to false in the constructor, so isShowAllSources always returns
   * false.
   */
  private final boolean _showAllSources;

  private boolean _showComments;

  private boolean _showDiffHighlight;

  /**
   * When false, computed averages are replaced by -1 in the phase totals.
   */
  private boolean _showEditDistance;

  private boolean _showNotes;

  private boolean _showOnlyLastRevision;

  private boolean _showRatings;

  private boolean _showSegmentState;

  public SegmentChangesReporterConfiguration() {
    _showAllSources = false;
    _includeHiddenSegments = INCLUDE_HIDDEN_SEGMENTS;
    _diffHighlightOption = null;
  }

  public SegmentChangesDifferenceHighlightOption getDiffHighlightOption() {
    return _diffHighlightOption;
  }

  public List<String> getPhases() {
    return _phases;
  }

  public List<String> getProcesses() {
    return _processes;
  }

  public boolean isHideMtScore() {
    return _hideMtScore;
  }

  public boolean isIncludeAllPhasesBefore() {
    return _includeAllPhasesBefore;
  }

  public boolean isIncludeStateOnlyChanges() {
    return _includeStateOnlyChanges;
  }

  public boolean isShowAllSegments() {
    return _showAllSegments;
  }

  public boolean isShowAllSources() {
    return _showAllSources;
  }

  public boolean isShowComments() {
    return _showComments;
  }

  public boolean isShowDiffHighlight() {
    return _showDiffHighlight;
  }

  public boolean isShowEditDistance() {
    return _showEditDistance;
  }

  public boolean isShowNotes() {
    return _showNotes;
  }

  public boolean isShowOnlyLastRevision() {
    return _showOnlyLastRevision;
  }

  public boolean isShowRatings() {
    return _showRatings;
  }

  public boolean isShowSegmentState() {
    return _showSegmentState;
  }

  /**
   * Reads _includeHiddenSegments, which setIncludeHiddenSegments writes.
   */
  public boolean isUseHiddenSegments() {
    return _includeHiddenSegments;
  }

  public void setDiffHighlightOption(SegmentChangesDifferenceHighlightOption diffHighlightOption) {
    _diffHighlightOption = diffHighlightOption;
  }

  public void setHideMtScore(final boolean hideMtScore) {
    _hideMtScore = hideMtScore;
  }

  public void setIncludeAllPhasesBefore(final boolean includeAllPhasesBefore) {
    _includeAllPhasesBefore = includeAllPhasesBefore;
  }

  public void setIncludeHiddenSegments(final boolean includeHiddenSegments) {
    _includeHiddenSegments = includeHiddenSegments;
  }

  public void setIncludeStateOnlyChanges(final boolean includeStateOnlyChanges) {
    _includeStateOnlyChanges = includeStateOnlyChanges;
  }

  /**
   * Stores the caller's list itself, so later changes to that list are seen by the reporter.
   */
  public void setPhases(List<String> phases) {
    _phases = phases;
  }

  public void setProcesses(List<String> processes) {
    _processes = processes;
  }

  public void setShowAllSegments(final boolean showAllSegments) {
    _showAllSegments = showAllSegments;
  }

  public void setShowComments(final boolean showComments) {
    _showComments = showComments;
  }

  public void setShowDiffHighlight(final boolean showDiffHighlight) {
    _showDiffHighlight = showDiffHighlight;
  }

  public void setShowEditDistance(final boolean showEditDistance) {
    _showEditDistance = showEditDistance;
  }

  public void setShowNotes(final boolean showNotes) {
    _showNotes = showNotes;
  }

  public void setShowOnlyLastRevision(final boolean showOnlyLastRevision) {
    _showOnlyLastRevision = showOnlyLastRevision;
  }

  public void setShowRatings(final boolean showRatings) {
    _showRatings = showRatings;
  }

  public void setShowSegmentState(final boolean showSegmentState) {
    _showSegmentState = showSegmentState;
  }
}
