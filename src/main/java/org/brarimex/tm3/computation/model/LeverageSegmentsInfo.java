/*
 * Accumulates leverage tallies for one side of the text. It keeps word and segment counts for the
 * context, exact, repetition and no-match classes, plus per-band fuzzy and fuzzy-repetition counts
 * held in two LeverageFuzzyCountInfo objects. Each increment method adds to a single counter, and
 * the fuzzy ones route by score to a band. append merges another instance counter by counter, so
 * per-paragraph results can be summed. equals and hashCode look only at word counts, the two fuzzy
 * word totals and the overall segment and word totals.
 */
package org.brarimex.tm3.computation.model;

import java.util.Objects;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class LeverageSegmentsInfo implements AnalyzerComponentInfo {

  private int _contextSegmentCount;
  private int _contextWordCount;
  private int _exactSegmentCount;
  private int _exactWordCount;
  /**
   * Fuzzy matches and fuzzy repetitions are tallied in separate band sets, so their counts never
   * mix.
   */
  private LeverageFuzzyCountInfo _leverageFuzzyCountInfo;
  private LeverageFuzzyCountInfo _leverageFuzzyRepetitionInfo;
  private int _noMatchSegmentCount;
  private int _noMatchWordCount;
  private int _repetitionSegmentCount;
  private int _repetitionWordCount;
  /**
   * The totals are stored, not derived from the class counters; callers add to them explicitly.
   */
  private int _totalSegmentCount;
  private int _totalWordCount;

  public LeverageSegmentsInfo() {
    _contextWordCount = 0;
    _exactWordCount = 0;
    _repetitionWordCount = 0;
    _noMatchWordCount = 0;
    _totalWordCount = 0;
    _totalSegmentCount = 0;
    _contextSegmentCount = 0;
    _exactSegmentCount = 0;
    _repetitionSegmentCount = 0;
    _noMatchSegmentCount = 0;

    _leverageFuzzyCountInfo = new LeverageFuzzyCountInfo();
    _leverageFuzzyRepetitionInfo = new LeverageFuzzyCountInfo();
  }

  /**
   * A null argument is ignored. Totals are added from the other instance's stored totals rather
   * than recomputed, and the fuzzy objects merge by band label.
   */
  public void append(LeverageSegmentsInfo info) {
    if (Objects.nonNull(info)) {
      incrementContextCount(info.getContextWordCount());
      incrementContextSegmentCount(info.getContextSegmentCount());
      incrementExactCount(info.getExactWordCount());
      incrementExactSegmentCount(info.getExactSegmentCount());
      getLeverageFuzzyCountInfo().append(info.getLeverageFuzzyCountInfo());
      incrementRepetitionCount(info.getRepetitionWordCount());
      incrementRepetitionSegmentCount(info.getRepetitionSegmentCount());
      getLeverageFuzzyRepetitionInfo().append(info.getLeverageFuzzyRepetitionInfo());
      incrementNoMatchCount(info.getNoMatchWordCount());
      incrementNoMatchSegmentCount(info.getNoMatchSegmentCount());
      incrementTotalWordCount(info.getTotalWordCount());
      incrementTotalSegmentCount(info.getTotalSegmentCount());
    }
  }

  /**
   * Per-class segment counts are not compared, so two instances that differ only there are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LeverageSegmentsInfo)) {
      return false;
    }
    LeverageSegmentsInfo that = (LeverageSegmentsInfo) o;
    return getContextWordCount() == that.getContextWordCount()
        && getExactWordCount() == that.getExactWordCount()
        && getTotalFuzzyWordCount() == that.getTotalFuzzyWordCount()
        && getTotalFuzzyRepetitionWordCount() == that.getTotalFuzzyRepetitionWordCount()
        && getNoMatchWordCount() == that.getNoMatchWordCount()
        && getRepetitionWordCount() == that.getRepetitionWordCount()
        && getTotalSegmentCount() == that.getTotalSegmentCount()
        && getTotalWordCount() == that.getTotalWordCount();
  }

  public int getContextSegmentCount() {
    return _contextSegmentCount;
  }

  public int getContextWordCount() {
    return _contextWordCount;
  }

  public int getExactSegmentCount() {
    return _exactSegmentCount;
  }

  public int getExactWordCount() {
    return _exactWordCount;
  }

  public LeverageFuzzyCountInfo getLeverageFuzzyCountInfo() {
    return _leverageFuzzyCountInfo;
  }

  public LeverageFuzzyCountInfo getLeverageFuzzyRepetitionInfo() {
    return _leverageFuzzyRepetitionInfo;
  }

  public int getNoMatchSegmentCount() {
    return _noMatchSegmentCount;
  }

  public int getNoMatchWordCount() {
    return _noMatchWordCount;
  }

  public int getRepetitionSegmentCount() {
    return _repetitionSegmentCount;
  }

  public int getRepetitionWordCount() {
    return _repetitionWordCount;
  }

  /**
   * Derived on each call by summing the fuzzy-repetition segment counts across the four bands.
   */
  public int getTotalFuzzyRepetitionSegmentCount() {
    return getLeverageFuzzyRepetitionInfo().getTotalSegmentCount();
  }

  public int getTotalFuzzyRepetitionWordCount() {
    return getLeverageFuzzyRepetitionInfo().getTotalWordCount();
  }

  public int getTotalFuzzySegmentCount() {
    return getLeverageFuzzyCountInfo().getTotalSegmentCount();
  }

  public int getTotalFuzzyWordCount() {
    return getLeverageFuzzyCountInfo().getTotalWordCount();
  }

  public int getTotalSegmentCount() {
    return _totalSegmentCount;
  }

  public int getTotalWordCount() {
    return _totalWordCount;
  }

  /**
   * Built from the same values as equals, so equal instances hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getContextWordCount(),
        getExactWordCount(),
        getTotalFuzzyWordCount(),
        getTotalFuzzyRepetitionWordCount(),
        getNoMatchWordCount(),
        getRepetitionWordCount(),
        getTotalSegmentCount(),
        getTotalWordCount());
  }

  public void incrementContextCount(int contextCount) {
    _contextWordCount += contextCount;
  }

  public void incrementContextSegmentCount(int contextSegmentCount) {
    _contextSegmentCount += contextSegmentCount;
  }

  public void incrementExactCount(int exactCount) {
    _exactWordCount += exactCount;
  }

  public void incrementExactSegmentCount(int exactSegmentCount) {
    _exactSegmentCount += exactSegmentCount;
  }

  /**
   * The score chooses the band; a score outside 50–99 leaves every band unchanged.
   */
  public void incrementFuzzyCount(int fuzzyCount, int score) {
    getLeverageFuzzyCountInfo().incrementWordCount(fuzzyCount, score);
  }

  public void incrementFuzzyRepetitionCount(int fuzzyRepetitionCount, int score) {
    getLeverageFuzzyRepetitionInfo().incrementWordCount(fuzzyRepetitionCount, score);
  }

  public void incrementFuzzyRepetitionSegmentCount(int fuzzyRepetitionSegmentCount, int score) {
    getLeverageFuzzyRepetitionInfo().incrementSegmentCount(fuzzyRepetitionSegmentCount, score);
  }

  public void incrementFuzzySegmentCount(int fuzzySegmentCount, int score) {
    getLeverageFuzzyCountInfo().incrementSegmentCount(fuzzySegmentCount, score);
  }

  public void incrementNoMatchCount(int noMatchCount) {
    _noMatchWordCount += noMatchCount;
  }

  public void incrementNoMatchSegmentCount(int noMatchSegmentCount) {
    _noMatchSegmentCount += noMatchSegmentCount;
  }

  public void incrementRepetitionCount(int repetitionCount) {
    _repetitionWordCount += repetitionCount;
  }

  public void incrementRepetitionSegmentCount(int repetitionSegmentCount) {
    _repetitionSegmentCount += repetitionSegmentCount;
  }

  /**
   * This does not touch any class counter; totals and classes are updated independently.
   */
  public void incrementTotalSegmentCount(int totalSegmentCount) {
    _totalSegmentCount += totalSegmentCount;
  }

  public void incrementTotalWordCount(int totalWordCount) {
    _totalWordCount += totalWordCount;
  }

  @Override
  public String toString() {
    return "LeverageSegmentsInfo{" + "_contextSegmentCount=" + _contextSegmentCount + ", _contextWordCount="
        + _contextWordCount + ", _exactSegmentCount=" + _exactSegmentCount + ", _exactWordCount=" + _exactWordCount
        + ", _leverageFuzzyCountInfo=" + _leverageFuzzyCountInfo + ", _leverageFuzzyRepetitionInfo="
        + _leverageFuzzyRepetitionInfo + ", _noMatchSegmentCount=" + _noMatchSegmentCount + ", _noMatchWordCount="
        + _noMatchWordCount + ", _repetitionSegmentCount=" + _repetitionSegmentCount + ", _repetitionWordCount="
        + _repetitionWordCount + ", _totalSegmentCount=" + _totalSegmentCount + ", _totalWordCount=" + _totalWordCount
        + '}';
  }
}
