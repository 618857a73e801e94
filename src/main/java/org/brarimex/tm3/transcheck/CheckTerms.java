/*
 * Command-line tool that checks translated XLIFF segments against a glossary and prints a
 * tab-separated report of term failures. main2 reads and validates the -g, -l and -p options and
 * turns the file arguments into a list of .txlf files. checkFiles then loads the glossary into a
 * TermChecker and runs it over every segment of every file. Each failing term hit becomes one row
 * on stdout, encoded as UTF-8. Messages and errors go to stderr, and main2 returns -1 for usage
 * errors, 0 on success, 2 on user abort and 1 for any other throwable.
 */
package org.brarimex.tm3.transcheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.transcheck.terminology.TermChecker;
import org.brarimex.tm3.transcheck.terminology.TermHit;
import org.brarimex.tm3.transcheck.terminology.TermHitResults;

/**
 * Checks terms in TXLF files and writes a report to stdout.
 * 
 * Usage: CheckTerms -g glossary -l locale -p locale file.txlf [files...]
 * 
 * 
 */
public class CheckTerms
{
  public static void main(String[] argv)
  {
    // main2 returns the exit code without exiting the JVM; only this entry point ends the process.
    System.exit(main2(argv));
  }

  public static int main2(String[] argv)
  {
    // A null value here means the option was not given; this is checked once all options are
    // parsed.
    Locale sourceLocale = null;
    Locale targetLocale = null;
    String glossaryFile = null;

    try
    {
      Arguments getopt = new Arguments();
      getopt.setUsage(new String[]
        {
            "Usage: CheckTerms -g glossary -l locale -p locale file.txlf [files...]",
            "",
            "Checks glossary terms in TXLF files and writes a CSV report to stdout.",
            "",
            "Options:",
            "\t-g glossary: tab-separated glossary file in UTF-8 to check against.",
            "\t-l locale: specifies source locale, eg 'fr_CA'.",
            "\t-p locale: specifies target locale, eg 'de_DE'.",
            "\t-h: show this help.",
          "" });
      getopt.parseArgumentTokens(argv, new char[] { 'c', 'g', 'l', 'p' });
    
      // Options are read until getArguments returns -1. A repeated option overwrites the earlier
      // value, so the last one wins.
      for (int c; (c = getopt.getArguments()) != -1;)
      {
        switch (c)
        {          
          case 'l':
            {
              String temp = getopt.getStringParameter();
              if (Locale.checkLocale(temp))
              {
                sourceLocale = Locale.makeLocale(temp);
              }
              else
              {
                System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
                getopt.printUsage();                
                return -1;
              }
            }
            break;

          case 'p':
            {
              String temp = getopt.getStringParameter();
              if (Locale.checkLocale(temp))
              {
                targetLocale = Locale.makeLocale(temp);
              }
              else
              {
                System.err.println("Invalid locale -p " + temp + ", specify as XX-YY.\n");
                getopt.printUsage();                
                return -1;
              }
            }
            break;
            
          case 'g':
            // The glossary path is only kept if it exists and is not a directory, so glossaryFile
            // stays null whenever validation fails.
            String temp = getopt.getStringParameter();
            if (new File(temp).exists() == false)
            {
              System.err.println("Glossary file `" + temp + "' does not exist.\n");
              getopt.printUsage();
              return -1;
            }
            if (new File(temp).isDirectory())
            {
              System.err.println("Glossary file `" + temp + "' cannot be a directory.\n");
              getopt.printUsage();
              return -1;
            }
            glossaryFile = temp;
            break;
                    
          // Any option without a case of its own ends the run with usage and -1.
          default:
            getopt.printUsage();
            return -1;
        }
      }

      // Required options are checked after the loop, so they may appear in any order on the
      // command line.
      if (sourceLocale == null)
      {
        System.err.println("Source locale not set, use -l locale.");
        getopt.printUsage();
        return -1;
      }

      if (targetLocale == null)
      {
        System.err.println("Target locale not set, use -p locale.");
        getopt.printUsage();
        return -1;
      }

      if (StringUtils.isBlank(glossaryFile))
      {
        System.err.println("Glossary file not specified, use -g file.");
        getopt.printUsage();
        return -1;
      }
      
      List<String> fileNames = getopt.getAllFiles();
      // File arguments are expanded with a txlf extension filter; an empty result is a usage
      // error.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {"txlf"});
      if (fileNames.size() == 0)
      {
        System.err.println("No TXLF files found.\n");
        getopt.printUsage();
        return -1;
      }

      // Progress goes to stderr so that stdout carries only the report.
      System.err.println("Checking glossary in " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");
      
      checkFiles(fileNames, sourceLocale, targetLocale, glossaryFile);

      return 0;
    }
    catch (UserAbortException x)
    {
      System.err.println("Aborter by user.");
      return 2;
    }
    catch (Throwable x)
    {
      x.printStackTrace();
      return 1;
    }
  }

  /**
   * Check glossary terms in TXLF files, write a CSV report to stdout.
   * 
   * @param fileNames The full path names to XLIFF files to check.
   */
  public static void checkFiles(List<String> fileNames, Locale sourceLocale, Locale targetLocale, String glossaryFile)
  {
    // The checker needs both locales and the full term list before validateTerminology is called
    // on any segment.
    TermChecker termChecker = new TermChecker(sourceLocale, targetLocale);
    termChecker.setTerms(loadTermDB(glossaryFile));
    
    // Callers that already hold a configured TermChecker can use the overload below directly.
    checkFiles(fileNames, termChecker);
  }
  
  public static void checkFiles(List<String> fileNames, TermChecker checker)
  {
    PrintWriter writer;
    try
    {
      // Every Java platform must support UTF-8, so the catch below is not expected to run.
      writer = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));
    }
    catch (UnsupportedEncodingException x)
    {
      throw new RuntimeException(x);
    }

    // Header row; each data row below ends with an extra tab before its line break.
    writer.println("File\tSegment ID\tSource Term\tTarget Term\tSource Segment\tTarget Segment");

    for (String fileName: fileNames)
    {
      try
      {
        XliffDocument doc = new XliffDocument(new File( fileName) );
        // segmentCount restarts at 0 for each file and counts segments across all paragraphs, so
        // the third segment of a file prints as 3 whatever paragraph it is in.
        int segmentCount = 0;
        for (XliffParagraph para: doc.getParagraphIterator())
        {
          for (XliffSegment segment: para.getSegmentsIterator())
          {
            segmentCount++;
            XliffSource source = segment.getSource();
            XliffTarget target = segment.getTarget();
            String sourceText = source.getAcceptedChangesXliffContent();
            String targetText = target.getAcceptedChangesXliffContent();

            TermHitResults hits = checker.validateTerminology(sourceText, targetText);
            // Only failure hits are reported. A segment with two failing terms gives two rows, and
            // both rows repeat the segment texts.
            List<TermHit> errors = hits.getFailureHits();
            if (errors.size() > 0)
            {
              for (TermHit error: errors)
              {
                writer.print(fileName);
                writer.print("\t");
                // The column reads as "count ([paragraphId:segmentId])", for example "3
                // ([p2:s1])".
                writer.print(segmentCount);
                writer.print(" (");
                writer.print(getSegmentLocation(para, segment));
                writer.print(")");
                writer.print("\t");
                // Tabs inside values become spaces so a value cannot shift the report columns.
                writer.print(error.getHitSource().replace('\t', ' '));
                writer.print("\t");
                // Several target terms are joined into one column; for example, Katze and Kater
                // give "Katze, Kater".
                writer.print(StringUtils.join(error.getHitTargets(), ", ").replace('\t', ' '));
                writer.print("\t");
                writer.print(sourceText.replace('\t', ' '));
                writer.print("\t");
                writer.print(targetText.replace('\t', ' '));
                writer.print("\t");
                writer.println();
              }
            }
          }
        }
      }
      catch (Throwable x)
      {
        // Any failure in one file stops the whole run. The exception reaches main2, which prints
        // it and returns 1.
        throw new RuntimeException(x);
      }
      finally
      {
        // Rows are flushed after each file, so the rows of earlier files reach stdout even if a
        // later file fails.
        writer.flush();
      }
    }
  }
  /*
   * load termbase and parse
   */
  private static List<Term> loadTermDB(String filePath)
  {
    // Reads the glossary using the encoding detected by FileUtils.getStatus. Each line is split on
    // tabs, and the first two fields, trimmed, become source and target of a Term.
    if (!new File(filePath).exists())
    {
      throw new RuntimeException("Glossary " + filePath + " does not exist.");
    }

    List<Term> result = new ArrayList<Term>();
    LineNumberReader reader = null;

    try
    {
      FileStatus status = FileUtils.getStatus(new File(filePath));
      String encoding = status.getEncoding().getEncoding();
      reader = new LineNumberReader(new InputStreamReader(new FileInputStream(filePath), encoding));

      String line;
      while ((line = reader.readLine()) != null)
      {
        // split drops trailing empty fields, so "chat\t" gives one field and is skipped.
        // "chat\tcat\tnote" gives Term("chat", null, "cat", null), and the extra column is
        // ignored.
        String[] terms = line.split("\t");
        if (terms.length >= 2)
        {
          String srcTerm = terms[0].trim();
          String tgtTerm = terms[1].trim();
          result.add(new Term(srcTerm, null, tgtTerm, null));
        }
      }
    }
    catch (IOException x)
    {
      throw new RuntimeException("Glossary " + filePath + " cannot be read.", x);
    }
    finally
    {
      // The reader is closed even when reading fails; a reader still null because opening failed
      // is handled too.
      IOUtils.closeQuietly(reader);
    }
    
    return result;
  }
  /**
   * Builds the location text, for example "[p2:s1]" for paragraph p2 and segment s1.
   */
  private static String getSegmentLocation(XliffParagraph paragraph, XliffSegment segment)
  {
    StringBuffer result = new StringBuffer();
    result.append('[').append(paragraph.getId()).append(':').append(segment.getId()).append(']');
    return result.toString();
  }

}
