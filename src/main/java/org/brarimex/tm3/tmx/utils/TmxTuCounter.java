/*
 * Checks TMX files by parsing them with DTD validation on, and counts their translation units.
 * main2 expands the arguments to .tmx files and calls countTmx for each one. It prints "name: N
 * TUs" to stdout, or an error line to stderr, and keeps going. countTmx resets the counter and
 * counts each tu as it starts. It detaches the header and every tu as they end, so memory does not
 * grow with the file. Per-file errors do not change the exit code, which is 0 whenever at least
 * one file was found.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmxTuCounter {
  static Logger logger = LoggerFactory.getLogger(TmxTuCounter.class);

  /**
   * Number of entries found in the file.
   */
  private int m_tuCount = 0;

  public static void main(String[] argv) {
    System.exit(main2(argv));
  }

  public static int main2(String[] argv) {
    Arguments getopt = new Arguments();
    getopt.setUsage(new String[] { "Usage: TmxTuCounter file.tmx [files...]",
                                   "",
                                   "Analyzes a TMX file for syntactical correctness and prints out the number of TUs.",
                                   "", "Options:", "\t-h: show this help.", "" });
    getopt.parseArgumentTokens(argv, new char[] { 'c' });

    int c;
    while ((c = getopt.getArguments()) != -1) {
      switch (c) {
      case 'c':
        break;
      case 'h':
      default:
        if (c != 'h') {
          System.err.println("Unrecognized option -" + (char) c + ".\n");
        }
        getopt.printUsage();
        return -1;
      }
    }

    List<String> fileNames = getopt.getAllFiles();
    // Arguments are expanded to .tmx files; an empty list is the only case that exits -1 after
    // option parsing.
    fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "tmx" });

    if (fileNames.size() == 0) {
      System.err.println("No filename specified.\n");
      getopt.printUsage();
      return -1;
    }

    // One counter object is reused because countTmx resets its count first.
    TmxTuCounter analyzer = new TmxTuCounter();
    for (String fileName : fileNames) {
      try {
        int tuCount = analyzer.countTmx(fileName);
        System.out.println(fileName + ": " + tuCount + " TUs");
      } catch (Throwable ex) {
        // Only the message is printed, and the loop continues, so a run where every file fails
        // still returns 0.
        System.err.println(fileName + ": error: " + ex.getMessage());
      }
    }

    return 0;
  }

  public int countTmx(String filename) throws Exception {
    m_tuCount = 0;

    SAXReader reader = new SAXReader();
    reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
    reader.setEntityResolver(new TmxDtdResolver());
    // Validation is on here, unlike the converters, with entities resolved through TmxDtdResolver.
    reader.setValidation(true);

    reader.addHandler("/tmx", new ElementHandler() {
      @Override
      public void onStart(ElementPath path) {
      }

      @Override
      public void onEnd(ElementPath path) {
      }
    });
    reader.addHandler("/tmx/header", new ElementHandler() {
      @Override
      public void onStart(ElementPath path) {
      }

      @Override
      public void onEnd(ElementPath path) {
        Element element = path.getCurrent();
        element.detach();
      }
    });
    reader.addHandler("/tmx/body/tu", new ElementHandler() {
      @Override
      public void onStart(ElementPath path) {
        // Counting at the start element means a tu is counted even if parsing fails inside it,
        // though that count is then lost with the exception.
        m_tuCount++;
      }

      @Override
      public void onEnd(ElementPath path) {
        Element element = path.getCurrent();
        // Detaching each finished tu keeps at most one unit in memory.
        element.detach();
      }
    });

    reader.read(new File(filename));
    // Reached only when the whole file parsed; any parse or validation exception propagates to
    // main2 instead.
    return m_tuCount;
  }
}
