/*
 * Pairs the source-side and target-side leverage tallies with the name of the word-counting
 * strategy that produced them. append merges another instance's two sides into this one. Where a
 * side here is null, append adopts the other's object by reference instead of copying it.
 */
package org.brarimex.tm3.computation.model;

import java.util.Objects;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class LeverageWordCountInfo implements AnalyzerComponentInfo {

  private LeverageSegmentsInfo _sourceInfo;
  private LeverageSegmentsInfo _targetInfo;
  private String _wordCountingStrategy;

  public LeverageWordCountInfo() {
    _sourceInfo = new LeverageSegmentsInfo();
    _targetInfo = new LeverageSegmentsInfo();
  }

  /**
   * The argument must not be null, since its getters are called directly. An adopted side is
   * shared, so later appends through this instance also change the other instance's object. The
   * strategy name is not merged.
   */
  public void append(LeverageWordCountInfo info) {
    if (Objects.nonNull(getSourceInfo())) {
      getSourceInfo().append(info.getSourceInfo());
    } else {
      _sourceInfo = info.getSourceInfo();
    }
    if (Objects.nonNull(getTargetInfo())) {
      getTargetInfo().append(info.getTargetInfo());
    } else {
      _targetInfo = info.getTargetInfo();
    }
  }

  public LeverageSegmentsInfo getSourceInfo() {
    return _sourceInfo;
  }

  public LeverageSegmentsInfo getTargetInfo() {
    return _targetInfo;
  }

  public String getWordCountingStrategy() {
    return _wordCountingStrategy;
  }

  /**
   * Setting null here makes the next append adopt the incoming side's object.
   */
  public void setSourceInfo(LeverageSegmentsInfo sourceInfo) {
    _sourceInfo = sourceInfo;
  }

  public void setTargetInfo(LeverageSegmentsInfo targetInfo) {
    _targetInfo = targetInfo;
  }

  public void setWordCountingStrategy(String wordCountingStrategy) {
    _wordCountingStrategy = wordCountingStrategy;
  }
}
