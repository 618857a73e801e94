package org.brarimex.tm3.mtstatistics.linguisticeval;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2.Diff;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2.DiffOperation;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffDocument.XliffSegmentIterator;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class EvalHumanTrans {
  public static final String PRODUCTNAME = "EvalHumanTrans ver. ";
  public static final String COMPANY = "TDC/TPT";

  boolean hasError = false;

  public EvalHumanTrans() {
  }

  /**
   * Returns one FileEval per input file, in input order. Segments with no non-blank previous
   * revision add nothing.
   */
  public ResultsEval process(List<String> txlfFiles) throws Exception {
    ResultsEval results = new ResultsEval();

    // Read TXLF files.
    for (String txlfFile : txlfFiles) {
      File txlf = new File(txlfFile);
      XliffDocument doc = new XliffDocument(txlf);
      FileEval fileEval = new FileEval(txlf);

      try {
        // Get segment
        XliffSegmentIterator segIt = doc.getSegmentIterator();
        while (segIt.hasNext()) {
          XliffSegment segment = segIt.next();
          // Get target text from current
          String target = segment.getTarget().getTextWithWhite();
          // Get previous target text
          String prevTarget = Utils.getPreviousRevisionText(segment);

          // Process when both target text are found
          if (StringUtils.isNotBlank(prevTarget)) {
            // Get split words
            List<Diff> wordDiffs = Utils.getWordDiffs(prevTarget, target);

            // Only the previous revision is tested for blankness, so a blank current target is
            // still diffed against it.
            fileEval.add(processSegment(new SegmentEval(segment.getId(), prevTarget, target, wordDiffs)));
          }
        }
      }
      finally {
        // Runs even if iteration throws, so the document is always disposed.
        doc.dispose();
        results.add(fileEval);
      }
    }

    return results;
  }

  /**
   * Mutates and returns the same SegmentEval. A null diff list leaves every count at zero.
   */
  public SegmentEval processSegment(SegmentEval segmentEval) {
    // Get splitted words
    List<Diff> wordDiffs = segmentEval.getWordDiffs();

    if (wordDiffs != null) {
      // Loop through splitWords and compare each word
      for (int i = 0; i < wordDiffs.size(); i++) {
        Diff aDiff = segmentEval.getWordDiffs().get(i);
        switch (aDiff.getOperation()) {
          case EQUAL:
          {
            // No change
            break;
          }
          case DELETE:
          {
            // If the next split word is an insert, the pair is a substitution
            if (((i < segmentEval.getWordDiffs().size() - 1)) &&
                (wordDiffs.get(i + 1).getOperation().compareTo(DiffOperation.INSERT) == 0)) {
              // Add diffs that makes substitution and count and process for STYLE
              List<Diff> wordSubstitution = new ArrayList<Diff>();
              // The INSERT at i+1 is consumed as half of this pair; the i++ below skips it so it
              // is not also counted as a lone-insert STYLE hit.
              Diff nextDiff = wordDiffs.get(i + 1);
              wordSubstitution.add(aDiff);
              wordSubstitution.add(nextDiff);
              // Adds at most one STYLE hit, and only when either side's text is exactly one
              // whitespace character. The pair still goes on to character analysis, so it can also
              // count elsewhere.
              countStyle(segmentEval, wordSubstitution);

              // Get strings that have substitution -- current word and next word
              String delText = aDiff.getText();
              String insText = nextDiff.getText();

              // Get character diff
              List<Diff> wordCharacterDiffs = Utils.getCharacterDiffs(delText, insText);

              // Process the diff per character
              processCharacters(segmentEval, wordCharacterDiffs);

              // Increment i since we have already looked into i+1 diff
              i++;

            } else {
              // Determine if this is STYLE
              // Single Delete should fall into STYLE
              segmentEval.incrementStyle();
              // A DELETE not followed by an INSERT is a lone deletion and counts as one STYLE hit.
              segmentEval.addStyleHit(aDiff.getText());
            }
            break;
          }
          case INSERT:
          {
            // Test for STYLE
            // Single Insert should fall into STYLE
            segmentEval.incrementStyle();
            segmentEval.addStyleHit(aDiff.getText());
            break;
          }
        }
      }
    }
    return segmentEval;
  }

  public void processCharacters(SegmentEval segmentEval, List<Diff> wordCharacterDiffs) {
    // Sometimes you get a [=black, -b, +B, =lack]. This can either be GRAMMATICAL
    // or CASE. Every check below is applied and each one that matches is counted:
    //   GRAMMATICAL, SPELLING, CAPITALIZATION, TERMINOLOGY

    if ((wordCharacterDiffs == null) || (wordCharacterDiffs.isEmpty())) {
      // Do nothing...
      return;
    }

    segmentEval.addWordCharacterDiff(wordCharacterDiffs);

    if ((wordCharacterDiffs != null) && (wordCharacterDiffs.size() > 0)) {
      // Uses |= rather than || so every check runs even after one has matched; a single
      // substitution can raise several categories at once.
      boolean found = false;
      // Count grammatical
      found |= countGrammatical(segmentEval, wordCharacterDiffs);

      // Count spelling
      found |= countSpelling(segmentEval, wordCharacterDiffs);

      // Count capitalization
      found |= countCapitalization(segmentEval, wordCharacterDiffs);

      // Count terminology
      found |= countTerminology(segmentEval, wordCharacterDiffs);

      // If no check matched, count it as TERMINOLOGY by default.
      if (found == false) {
        // Fallback, so every analysed substitution adds at least one count.
        segmentEval.incrementTerminology();
        segmentEval.addTerminologyHit(wordCharacterDiffs.toString());
      }
    }
  }

  /**
   * Precondition: characterDiffs is non-empty. For example, [=black, +s] ends in an insert, and
   * [=cat, -s] has two items ending in a delete; both count.
   */
  private boolean countGrammatical(SegmentEval segmentEval, List<Diff> characterDiffs) {
    Diff lastDiff = characterDiffs.get(characterDiffs.size() - 1);
    // If the word has at most 2 items and the last is a delete, or the last is an insert, then it is grammatical
    if (((characterDiffs.size() <= 2) && (lastDiff.getOperation() == DiffOperation.DELETE)) ||
        (lastDiff.getOperation() == DiffOperation.INSERT)) {
      segmentEval.incrementGrammatical();
      segmentEval.addGammarHit(characterDiffs.toString());
      return true;
    }
    return false;
  }

  /**
   * Matches when the change is enclosed by unchanged text at both ends, whatever the edits in
   * between are.
   */
  private boolean countSpelling(SegmentEval segmentEval, List<Diff> characterDiffs) {
    // [=b, -l, +r, =ack]
    // [=tur, -kish, +key]
    Diff firstDiff = characterDiffs.get(0);
    Diff lastDiff = characterDiffs.get(characterDiffs.size() - 1);
    if ((firstDiff.getOperation() == DiffOperation.EQUAL) &&
        (lastDiff.getOperation() == DiffOperation.EQUAL)) {
      segmentEval.incrementSpelling();
      segmentEval.addSpellingHit(characterDiffs.toString());
      return true;
    }
    return false;
  }

  /**
   * Only matches when the diff starts with a DELETE then an INSERT whose texts differ only in
   * case, as in [-b, +B, =lack]. A leading EQUAL never matches.
   */
  private boolean countCapitalization(SegmentEval segmentEval, List<Diff> characterDiffs) {
    // [=t, -h, +H] - counts as a CAPS
    // [-batman, +Batman] - this is CAPS (probalby the first thing be taken care of, but just in case)
    if (characterDiffs.size() > 1) {
      Diff firstDiff = characterDiffs.get(0);
      Diff secondDiff = characterDiffs.get(1);
      if ((firstDiff.getOperation() == DiffOperation.DELETE) && (secondDiff.getOperation() == DiffOperation.INSERT)) {

        if (isCaseChange(firstDiff, secondDiff)) {
          segmentEval.incrementCapitalization();
          segmentEval.addCapitalizationHit(characterDiffs.toString());
          return true;
        }
      }
    }
    return false;
  }

  /**
   * toLowerCase uses the default locale, so the result can vary with the platform locale.
   */
  private boolean isCaseChange(Diff del, Diff ins) {
    // Compar height to Height
    return del.getText().toLowerCase().equals(ins.getText().toLowerCase());
  }

  /**
   * Matches when both the first and last pieces are edits, so the word shares no prefix or suffix
   * with its replacement.
   */
  private boolean countTerminology(SegmentEval segmentEval, List<Diff> characterDiffs) {
    Diff firstDiff = characterDiffs.get(0);
    Diff lastDiff = characterDiffs.get(characterDiffs.size() - 1);

    if (isChange(firstDiff) && isChange(lastDiff)) {
      segmentEval.incrementTerminology();
      segmentEval.addTerminologyHit(characterDiffs.toString());
      return true;
    }
    return false;
  }

  private boolean countStyle(SegmentEval segmentEval, List<Diff> wordDiffs) {
    for (Diff diff : wordDiffs) {
      if (diff.getText().matches("\\s")) {
        segmentEval.incrementStyle();
        segmentEval.addStyleHit(wordDiffs.toString());
        return true;
      }
    }
    return false;
  }

  private boolean isChange(Diff diff) {
    return ((diff.getOperation() == DiffOperation.DELETE) || (diff.getOperation() == DiffOperation.INSERT));
  }

  public static void main(String[] argv) {
    System.exit(main2(argv));
  }

  /**
   * Returns the exit code instead of exiting, and main passes it to System.exit.
   */
  public static int main2(String[] argv) {
    boolean hasError = false;

    Throwable e = null;
    try {
      System.out.println(getCopyrightForCmdline());

      // Process arguments
      int c;
      Arguments getopt = new Arguments();
      getopt.setUsage(new String[] {
          "Usage: java EvalHumanTrans [file file...]",
          "",
          "Options:",
          "\tExit codes:",
          "\t 0 Success",
          "\t-1 Error",
          ""});

      // Get options
      getopt.parseArgumentTokens(argv, new char[] {});
      // Any option, including -h, prints usage and ends with -1, since no option characters are
      // accepted.
      if ((c = getopt.getArguments()) != -1) {
        switch (c) {
          case 'h':
          default:

            if (c != 'h') {
              System.err.println("Unrecognized option -" + (char)c + ".\n");
            }

            getopt.printUsage();

            return -1;
        }
      }

      // Get Files
      List<String> fileNames = getopt.getAllFiles();
      // Directories in the argument list are expanded to the .txlf files they contain.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {"txlf"});
      if (fileNames.size() == 0) {
        System.err.println("No TXLF files found.\n");
        getopt.printUsage();
        return -1;
      }

      // Process TXLF files
      EvalHumanTrans eval = new EvalHumanTrans();
      ResultsEval result = eval.process(fileNames);

      // Save logs
      try (PrintWriter pw = new PrintWriter(new FileWriterWithEncoding(new File("linguisticEval.log"), "UTF8"));) {
        pw.write(result.toString());
      }

    }
    catch (Throwable ex) {
      e = ex;
      hasError = true;
    }

    if (e != null) {
      System.err.println("Error " + e.getMessage());
    }
    else {
      System.out.println("Done");
    }

    return ((hasError) ? -1 : 0);
  }

  public static String getCopyrightForCmdline() {
    return "TDC EvalHumanTrans \nCopyright AcmeLoc.example 2017 - " +
           Calendar.getInstance().get(Calendar.YEAR) + ". All rights reserved.";
  }

}
