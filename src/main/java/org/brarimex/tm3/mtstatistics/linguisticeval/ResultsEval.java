package org.brarimex.tm3.mtstatistics.linguisticeval;

import java.util.ArrayList;
import java.util.List;

/**
 * The evaluations of a run, one FileEval per file in the order added. toString is the log that
 * EvalHumanTrans writes: each file's totals followed by its segments with their hits.
 */
public class ResultsEval {
  private final static String EOL = System.getProperty("line.separator");

  private List<FileEval> fileEvals = new ArrayList<FileEval>();

  public void add(FileEval fileEval) {
    fileEvals.add(fileEval);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (FileEval fileEval : fileEvals) {
      sb.append(fileEval).append(EOL);
      for (SegmentEval segmentEval : fileEval.getSegmentEvals()) {
        sb.append(segmentEval.toStringVerbose()).append(EOL);
      }
    }
    return sb.toString();
  }
}
