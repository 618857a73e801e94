/*
 * Totals one file's evaluation: each added SegmentEval is stored and its five category counts are
 * summed into running totals. toString prints the file's absolute path followed by one
 * right-aligned line per total.
 */
package org.brarimex.tm3.mtstatistics.linguisticeval;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileEval {
  /**
   * Holds 51 spaces, which is the source for padding; the width minus the text length must be
   * between 0 and 51, or building the String throws an exception.
   */
  private final static char[] blanks = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                                        ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                                        ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
  private final static String EOL = System.getProperty("line.separator");

  private File file;

  private List<SegmentEval> segmentEvals = new LinkedList<SegmentEval>();
  private int grammatical = 0;
  private int spelling = 0;
  private int capitalization = 0;
  private int terminology = 0;
  private int style = 0;

  public FileEval(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public List<SegmentEval> getSegmentEvals() {
    return segmentEvals;
  }

  /**
   * Counts are copied at the moment of the call, so a SegmentEval must be fully scored before it
   * is added; later increments on it do not reach these totals.
   */
  public void add(SegmentEval segmentEval) {
    segmentEvals.add(segmentEval);
    grammatical += segmentEval.getGrammatical();
    spelling += segmentEval.getSpelling();
    capitalization += segmentEval.getCapitalization();
    terminology += segmentEval.getTerminology();
    style += segmentEval.getStyle();
  }

  private String getPaddedNumber(int num, int width) {
    String number = String.valueOf(num);
    return new String(blanks, 0, width - number.length()) + number;
  }

  /**
   * Left-pads with blanks so labels end in one column; for example "grammatical = " (14 chars) at
   * width 18 gets 4 leading spaces.
   */
  private String getPaddedString(String str, int width) {
    return new String(blanks, 0, width - str.length()) + str;
  }

  public String toString() {
    int pad = 18;

    StringBuffer sb = new StringBuffer();

    sb.append("File: " + getFile().getAbsolutePath() + EOL);

    sb.append(getPaddedString("grammatical = ", pad) + grammatical + EOL);
    sb.append(getPaddedString("spelling = ", pad) + spelling + EOL);
    sb.append(getPaddedString("capitalization = ", pad) + capitalization + EOL);

    sb.append(getPaddedString("terminology = ", pad) + terminology + EOL);

    sb.append(getPaddedString("style = ", pad) + style + EOL);

    return sb.toString();
  }

}
