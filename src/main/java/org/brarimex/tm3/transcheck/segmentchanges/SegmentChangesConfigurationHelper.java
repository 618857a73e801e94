/*
 * Three factory methods, each building a new configuration with identical settings. Comments,
 * word-based diff highlighting and ratings are on. Edit distance, notes, only-last-revision,
 * all-segments and include-all-phases-before are off. Settings not touched keep whatever defaults
 * SegmentChangesReporterConfiguration gives them. Every call returns a fresh object, so callers
 * can change it without affecting other callers.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

public class SegmentChangesConfigurationHelper {
  
  public SegmentChangesReporterConfiguration getAPToolConfig() {
    SegmentChangesReporterConfiguration config = new SegmentChangesReporterConfiguration();
    config.setShowComments(true);
    config.setShowDiffHighlight(true);
    config.setDiffHighlightOption(SegmentChangesDifferenceHighlightOption.WORD_BASED);
    config.setShowEditDistance(false);
    config.setShowNotes(false);
    config.setShowOnlyLastRevision(false);
    config.setShowRatings(true);
    config.setShowAllSegments(false);
    config.setIncludeAllPhasesBefore(false);
    return config;
  }
  
  /**
   * Same values as getAPToolConfig, but written separately, so editing one factory leaves the
   * others unchanged.
   */
  public SegmentChangesReporterConfiguration getProjectDirectorConfig() {
    SegmentChangesReporterConfiguration config = new SegmentChangesReporterConfiguration();
    config.setShowComments(true);
    config.setShowDiffHighlight(true);
    config.setDiffHighlightOption(SegmentChangesDifferenceHighlightOption.WORD_BASED);
    config.setShowEditDistance(false);
    config.setShowNotes(false);
    config.setShowOnlyLastRevision(false);
    config.setShowRatings(true);
    config.setShowAllSegments(false);
    config.setIncludeAllPhasesBefore(false);
    return config;
  }
  
  public SegmentChangesReporterConfiguration getWordfastConfig() {
    SegmentChangesReporterConfiguration config = new SegmentChangesReporterConfiguration();
    config.setShowComments(true);
    config.setShowDiffHighlight(true);
    config.setDiffHighlightOption(SegmentChangesDifferenceHighlightOption.WORD_BASED);
    config.setShowEditDistance(false);
    config.setShowNotes(false);
    config.setShowOnlyLastRevision(false);
    config.setShowRatings(true);
    config.setShowAllSegments(false);
    config.setIncludeAllPhasesBefore(false);
    return config;
  }
}
