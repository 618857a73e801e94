/*
 * Builds a SegmentDataHolder for one XLIFF segment according to the report configuration.
 * prepareDataHolder records the segment and filtered phases, seeds a dirtiness status per phase,
 * then fills source data before target data; both steps read the filtered phases back from the
 * holder, and the target step updates the seeded map. Each step fetches revisions through the data
 * helper, filters and phase-maps them, computes highlighted content, and may copy the current text
 * into the holder's CurrentSegmentState. The protected constructor takes every collaborator and
 * falls back to a default for each null one.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesDifferenceHighlightOption;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporterConfiguration;
import org.brarimex.tm3.transcheck.segmentchanges.data.HighlightType;

public class SegmentDataHolderPreparator {

  private SegmentDataHelper                _dataHelper;
  private DiffHighlightCalculation         _diffHighlightCalculator;
  private EditDistanceCalculation          _editDistanceCalculator;
  private SegmentRevisionFilter            _revisionFilter;
  private PhaseRevisionMapper              _revisionMapper;

  public SegmentDataHolderPreparator() {
    this(null, null, null, null, null);
  }

  /**
   * Each null argument is replaced by a new default instance, so every collaborator field is
   * non-null once construction finishes.
   */
  protected SegmentDataHolderPreparator(SegmentRevisionFilter revisionFilter, PhaseRevisionMapper revisionMapper,
      EditDistanceCalculation editDistanceCalculator, DiffHighlightCalculation diffHighlightCalculator,
      SegmentDataHelper dataHelper) {
    _revisionFilter = revisionFilter != null ? revisionFilter : new SegmentRevisionFilter();
    _revisionMapper = revisionMapper != null ? revisionMapper : new PhaseRevisionMapper();
    _editDistanceCalculator = editDistanceCalculator != null ?
        editDistanceCalculator : new EditDistanceCalculation();
    _diffHighlightCalculator = diffHighlightCalculator != null ?
        diffHighlightCalculator : new DiffHighlightCalculation();
    _dataHelper = dataHelper != null ? dataHelper : new SegmentDataHelper();
  }

  /**
   * configuration and allPhases are dereferenced, so neither may be null. filteredPhases becomes
   * the holder's phase list and drives filtering and statistics; allPhases seeds the dirtiness map
   * and is passed to the target revision lookup.
   */
  public SegmentDataHolder prepareDataHolder(XliffSegment segment, List<String> filteredPhases, List<String> allPhases,
      SegmentChangesReporterConfiguration configuration) {
    SegmentDataHolder segmentDataHolder = new SegmentDataHolder();

    segmentDataHolder.setSegment(segment);
    segmentDataHolder.setPhases(filteredPhases);
    // Must run before populateTargetData, which reads and updates the map created here.
    initializePhasesDirtinessStatus(allPhases, segmentDataHolder);

    boolean lastRevisionOnly = configuration.isShowOnlyLastRevision();
    boolean includeRevsFromPrevPhases = configuration.isIncludeAllPhasesBefore();
    // One flag covers both options: if either comments or ratings are shown, it is true when
    // passed to the target revision lookup.
    boolean showCnRRevisions = configuration.isShowComments() || configuration.isShowRatings();
    boolean showAllSegments = configuration.isShowAllSegments();
    boolean showAllSources = configuration.isShowAllSources();
    boolean showEditDistance = configuration.isShowEditDistance();
    boolean showDiffHighligh = configuration.isShowDiffHighlight();
    boolean includeStateOnlyChanges = configuration.isIncludeStateOnlyChanges();
    SegmentChangesDifferenceHighlightOption diffHighlightOption = configuration.getDiffHighlightOption();

    populateSourceData(segment, segmentDataHolder, lastRevisionOnly,
        includeRevsFromPrevPhases, showDiffHighligh, showAllSources, diffHighlightOption);

    populateTargetData(segment, allPhases, segmentDataHolder, lastRevisionOnly,
        includeRevsFromPrevPhases, showEditDistance, showDiffHighligh, showCnRRevisions,
        showAllSegments, diffHighlightOption, includeStateOnlyChanges);

    return segmentDataHolder;
  }

  private SegmentDataHelper getDataHelper() { return _dataHelper; }

  private DiffHighlightCalculation getDiffHighlightCalculator() { return _diffHighlightCalculator; }

  private EditDistanceCalculation getEditDistanceCalculator() { return _editDistanceCalculator; }

  private SegmentRevisionFilter getRevisionFilter() { return _revisionFilter; }

  private PhaseRevisionMapper getRevisionMapper() { return _revisionMapper; }

  private void initializePhasesDirtinessStatus(List<String> allPhases, SegmentDataHolder segmentDataHolder) {
    Map<String, DirtinessStatus> phasesDirtinessStatus = new LinkedHashMap();

    // Phases are inserted in reverse order
    ListIterator<String> listIterator = allPhases.listIterator(allPhases.size());
    // For example, allPhases [Translation, Review] gives a map that iterates Review then
    // Translation; a repeated phase name keeps its first position but ends with the status put
    // last.
    while (listIterator.hasPrevious()) {
      String phaseName = listIterator.previous();
      phasesDirtinessStatus.put(phaseName, new DirtinessStatus());
    }

    segmentDataHolder.setPhasesDirtinessStatus(phasesDirtinessStatus);
  }

  private void populateSourceData(XliffSegment segment, SegmentDataHolder segmentDataHolder, boolean lastRevisionOnly,
    boolean includeRevsFromPrevPhases, boolean showDiffHighligh, boolean showAllSources, SegmentChangesDifferenceHighlightOption diffHighlightOption) {
    List<String> filteredPhases = segmentDataHolder.getPhases();
    List<Revision> allSourceRevisions = getDataHelper().getAllSourceRevisions(segment);
    int[] filteredSourceRevisionsIndices = getRevisionFilter().filterRevisions(filteredPhases,
        allSourceRevisions, lastRevisionOnly, includeRevsFromPrevPhases);
    int[][] mappedSourceRevisions = getRevisionMapper().mapRevisions(allSourceRevisions);

    // A segment with only its one original source revision therefore gets an empty list.
    segmentDataHolder.setSourceRevisions(allSourceRevisions.size() > 1 ?
        allSourceRevisions : Collections.emptyList());
    segmentDataHolder.setFilteredSourceRevisionsIndices(filteredSourceRevisionsIndices);
    segmentDataHolder.setPhaseSourceRevisionIndices(mappedSourceRevisions);

    List<HighlightedContent> calculateSourceDiff;
    // The calculator is handed the whole holder, so this call comes after the revision and index
    // setters above.
    if (showDiffHighligh) {
      calculateSourceDiff = getDiffHighlightCalculator().calculateSourceDiff(segmentDataHolder, lastRevisionOnly, diffHighlightOption);
    } else {
      calculateSourceDiff = getDiffHighlightCalculator().applyNoneSourceHighlight(segmentDataHolder);
    }

    segmentDataHolder.setHighlightedSourceContent(calculateSourceDiff);

    // The current source gets HighlightType.NONE regardless of the diff option; when the flag is
    // off the CurrentSegmentState is left as it was.
    if (showAllSources) {
      CurrentSegmentState currentSegmentState = segmentDataHolder.getCurrentSegmentState();
      currentSegmentState.setSource(getDataHelper().getCurrentSourceRevision(segment));
      currentSegmentState.setHighlightedSource(
          getDiffHighlightCalculator().prepareContentHoldersWithSpecifiedHighlight(
              segment.getSource(), HighlightType.NONE));
    }

  }

  private void populateTargetData(XliffSegment segment, List<String> allPhases, SegmentDataHolder segmentDataHolder,
      boolean lastRevisionOnly, boolean includeRevsFromPrevPhases, boolean showEditDistance, boolean showDiffHighligh,
      boolean showCnRRevisions, boolean showAllSegments,
      SegmentChangesDifferenceHighlightOption diffHighlightOption, boolean includeStateOnlyChanges) {
    // Unlike the source lookup, this also takes all phases and the comment/rating and state-only
    // flags, which shape which target revisions come back.
    List<Revision> allTargetRevisions = getDataHelper().getAllTargetRevisions(segment,
        allPhases, showCnRRevisions, includeStateOnlyChanges);
    List<String> filteredPhases = segmentDataHolder.getPhases();
    int[] filteredTargetRevisionsIndices = getRevisionFilter().filterRevisions(filteredPhases,
        allTargetRevisions, lastRevisionOnly, includeRevsFromPrevPhases);
    int[][] mappedTargetRevisions = getRevisionMapper().mapRevisions(allTargetRevisions);

    // Stored as is, even with a single revision, unlike the source list.
    segmentDataHolder.setTargetRevisions(allTargetRevisions);
    segmentDataHolder.setFilteredTargetRevisionsIndices(filteredTargetRevisionsIndices);
    segmentDataHolder.setPhaseTargetRevisionIndices(mappedTargetRevisions);

    List<HighlightedContent> calculateTargetDiff;
    if (showDiffHighligh) {
      calculateTargetDiff = getDiffHighlightCalculator().calculateTargetDiff(segmentDataHolder, lastRevisionOnly, diffHighlightOption);
    } else {
      calculateTargetDiff = getDiffHighlightCalculator().applyNoneTargetHighlight(segmentDataHolder);
    }
    segmentDataHolder.setHighlightedTargetContent(calculateTargetDiff);

    Map<String, DirtinessStatus> phasesDirtinessStatus = segmentDataHolder.getPhasesDirtinessStatus();
    // Marks each filtered phase as target-changed or not. This happens before the edit-distance,
    // measured-target and SET steps, which all receive the same map.
    preparePhaseTargetChangesStatistic(phasesDirtinessStatus, filteredPhases,
        filteredTargetRevisionsIndices, allTargetRevisions);

    if (showEditDistance) {
      segmentDataHolder.setEditDistances(
          getEditDistanceCalculator().calculateEditDistance(segmentDataHolder, phasesDirtinessStatus));
    }
    // These two steps run whatever the options, each on a new instance, and share the dirtiness
    // map with the edit-distance step.
    new MeasuredSegmentDataProvider().locateMeasuredTarget(segmentDataHolder, phasesDirtinessStatus);
    new SETDataProvider().calculateSET(segmentDataHolder, phasesDirtinessStatus);

    // Sets the same map object again; its entries were already updated in place.
    segmentDataHolder.setPhasesDirtinessStatus(phasesDirtinessStatus);

    if (showAllSegments) {
      CurrentSegmentState currentSegmentState = segmentDataHolder.getCurrentSegmentState();
      // Mirrors the source branch: the current target is stored and given HighlightType.NONE,
      // independent of the diff option.
      currentSegmentState.setTarget(getDataHelper().getCurrentTargetRevision(segment));
      currentSegmentState.setHighlightedTarget(
          getDiffHighlightCalculator().prepareContentHoldersWithSpecifiedHighlight(
              segment.getTarget(), HighlightType.NONE));
    }
  }

  /**
   * A phase counts as changed when some filtered index points at a revision of that phase that is
   * not a ReviewXliffRevision, and only when there are more than one target revisions. Example:
   * revisions [r0 in Translation, r1 in Review being a ReviewXliffRevision] with indices {0, 1}:
   * Translation gets true and Review gets false. With a single revision every phase gets false.
   */
  private void preparePhaseTargetChangesStatistic(Map<String, DirtinessStatus> revisionChanges,
      List<String> filteredPhases, int[] filteredTargetRevisionIndices, List<Revision> allTargetRevisions) {
    for (String phase : filteredPhases) {
      boolean anyMatch =
          Arrays.stream(filteredTargetRevisionIndices)
          .anyMatch((index) -> allTargetRevisions.get(index).getPhaseName().equals(phase) &&
              !(allTargetRevisions.get(index) instanceof ReviewXliffRevision) && allTargetRevisions.size() > 1);

      // Relies on each filtered phase having been seeded from allPhases, so v is the existing
      // status and is updated in place and returned.
      revisionChanges.compute(phase,  (k,v) -> {
        revisionChanges.computeIfAbsent(phase, key -> new DirtinessStatus());
        v.updateTargetChanged(anyMatch);
        return v;
      });
    }
  }

}
