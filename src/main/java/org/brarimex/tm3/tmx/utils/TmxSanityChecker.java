package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check a TMX file for semantic correctness.
 * Prints out any TUs that have incorrect encoding
 * or wrong language.
 * 
 */
public class TmxSanityChecker
{
  static Logger logger = LoggerFactory.getLogger(TmxSanityChecker.class);

  /**
   * m_tuCount is reset by each process call, but the two error counters are not, so they
   * accumulate across calls on one instance.
   */
  private int m_tuCount = 0;
  private int m_incorrectEncodingCount = 0;
  private int m_incorrectLanguageCount = 0;

  private SplitInfo m_splitInfo = null;
  private TmxHeader m_tmx = null;
  private String m_tmxVersion = "";

  public TmxSanityChecker()
  {
  }

  public static void main(String[] argv)
  {
    System.exit(main2(argv));
  }

  public static int main2(String[] argv)
  {
    TmxSanityChecker analyzer = new TmxSanityChecker();
    Arguments getopt = new Arguments();
    int errCode = 0;

    try
    {
      getopt.setUsage(new String[]
      { "Usage: TmxSanityChecker file.tmx", "", "Checks a TMX file for semantic correctness.",
          "Prints out TUs that have encoding errors or wrong language.", "", "Options:", "\t-h: show this help.", "" });
      getopt.parseArgumentTokens(argv, new char[]
      { 'c', });

      int c;
      while ((c = getopt.getArguments()) != -1)
      {
        switch (c)
        {
        case 'c':
          break;

        case 'h':
        default:
          if (c != 'h')
          {
            System.err.println("Unrecognized option -" + (char) c + ".\n");
          }
          getopt.printUsage();
          return -1;
        }
      }

      List<String> fileNames = getopt.getAllFiles();

      if (fileNames.size() == 0)
      {
        System.err.println("No filename specified.\n");
        getopt.printUsage();
        return -1;
      }
      else if (fileNames.size() > 1)
      {
        System.err.println("More than one filename specified.\n");
        getopt.printUsage();
        return -1;
      }

      String fileName = fileNames.get(0);
      if (!new File(fileName).exists())
      {
        System.err.println("File `" + fileName + "' does not exist.\n");
        getopt.printUsage();
        return -1;
      }

      // process returns true only when reading or checking threw. Suspicious TUs are logged and
      // counted but still give 0.
      if (analyzer.process(fileName))
        errCode = 1;

      return errCode;
    }
    catch (Throwable ex)
    {
      // Any failure here yields -1 with no message.
      return -1;
    }
  }

  /**
   * Write the specified message to the log, or to the split info
   * analysis log if one is set.
   * 
   * @param p_message
   *          The message to log.
   */
  public void log(String p_message)
  {
    // While a split run is active, messages go to its analysis log instead of stdout.
    if (m_splitInfo == null)
    {
      System.out.println(p_message);
    }
    else
    {
      m_splitInfo.logAnalysisMsg(p_message);
    }
  }

  public void pauseLog(String p_message)
  {
    if (m_splitInfo == null)
    {
      // The leading carriage return with print lets the next call overwrite this line on a
      // console.
      System.out.print("\r" + p_message);
    }
    else
    {
      m_splitInfo.logAnalysisMsg(p_message);
    }
  }

  private void logSuspiciousEncoding(int tuCount, String id, String text)
  {
    StringBuffer message = new StringBuffer();
    message.append("Suspicious encoding in TU ").append(tuCount);
    if (StringUtils.isNotBlank(id))
    {
      message.append(" (id ").append(id).append(")");
    }
    message.append(": ").append(text);
    log(message.toString());
  }

  private void logSuspiciousLanguage(int tuCount, String id, Locale locale, String text)
  {
    StringBuffer message = new StringBuffer();
    message.append("Suspicious language in TU ").append(tuCount);
    if (StringUtils.isNotBlank(id))
    {
      message.append(" (id ").append(id).append(")");
    }
    message.append(", expected ").append(locale).append(": ").append(text);
    log(message.toString());
  }

  /**
   * If the text is not mostly basic Latin and more than a small share of it is in the
   * Latin-1 supplement block, then the text is probably in the wrong input encoding.
   * 
   * @param text
   *          , string to check against. It is assumed that the text has already been 'glued' to unicode encoding or it
   *          can not be analyze in any meaningful way.
   * @return true if the text looks wrongly encoded
   */

  private boolean isInvalidUtf8InUnicode(String text)
  {
    int latinCnt, garbageCnt, otherCnt;
    int textLen;

    try
    {
      if (text == null)
        return false;
      latinCnt = garbageCnt = otherCnt = 0;
      for (int i = 0, ch, max = textLen = text.length(); i < max; ++i)
      {
        ch = text.charAt(i);
        // Non-breaking spaces are left out of textLen, so they lower neither share. Counting is
        // per UTF-16 char, so a supplementary character counts as two "other" units.
        if (text.codePointAt(i) == 160)// do not count non-breaking space, these appear regardless of encoding.
          textLen--;
        else if (Character.UnicodeBlock.of((char) ch).equals(Character.UnicodeBlock.BASIC_LATIN))
          latinCnt++;
        else if (Character.UnicodeBlock.of((char) ch).equals(Character.UnicodeBlock.LATIN_1_SUPPLEMENT))
          garbageCnt++;
        else
          otherCnt++;
      }
    }
    catch (Exception ex)
    {
      StringBuffer codepoints = new StringBuffer();
      for (int i = 0; i < text.length(); i++)
        codepoints.append(text.codePointAt(i) + ",");
      logger.debug("isInvalidUtf8InUnicode() failed detection on the following code point(s) " + codepoints
          + " : will go ahead and flag as suspicious.", ex);
      // An exception during counting flags the text as suspicious. Null text returns false before
      // reaching the loop.
      return true;
    }
    // Short, mostly Latin texts are treated as correctly encoded.
    double pctGarbage = (double) garbageCnt / (double) textLen * (double) 100;
    // Example: 10 counted chars, 6 basic Latin and 2 Latin-1 supplement, give 60% Latin and 20%
    // garbage, so the text is flagged. With 5 chars, 3 Latin and 2 supplement, the short-text rule
    // (at least 50% Latin, at most 6 chars) clears it. Empty or all-NBSP text makes textLen 0.
    // Both shares become NaN, every comparison is false, and the result is false.
    double pctLatin = (double) latinCnt / (double) textLen * (double) 100;
    boolean strangeEdgeCase = ((pctLatin >= 50) && (textLen <= 6));
    return !((pctLatin >= 70) || strangeEdgeCase) && (pctGarbage > 10);
  }

  /**
   * The text has bad encoding if it looks like invalid UTF-8 in Unicode;
   * such texts are counted.
   * 
   * @param locale
   * @param text
   * @return true if the encoding is suspicious
   */
  private boolean hasWrongEncoding(Locale locale, String text)
  {
    if (isInvalidUtf8InUnicode(text))
    {
      // The tu handler stops at the first flagged tuv, so this counts at most one per TU.
      m_incorrectEncodingCount++;
      return true;
    }
    else
      return false;
  }

  /**
   * We currently don't check for language match.
   * 
   * @param locale
   * @param text
   * @return always false
   */
  private boolean hasWrongLanguage(Locale locale, String text)
  {
    return false;
  }

  /**
   * Process the TMX input work file of a split file set.
   * 
   * @param p_splitInfo
   *          Information on the split files.
   * @return True if an error is encountered.
   */
  public boolean process(SplitInfo p_splitInfo)
  {
    boolean result = false;

    m_splitInfo = p_splitInfo;

    log("\nSanity Check ================================================== ");
    result = process(p_splitInfo.getTMXInputWorkFile());

    return result;
  }

  public boolean process(String p_url)
  {
    m_tuCount = 0;
    m_tmxVersion = "";
    m_tmx = null;
    boolean result = false;

    try
    {
      SAXReader reader = new SAXReader();
      reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
      // Supplies the TMX DTD for the validation enabled below.
      reader.setEntityResolver(new TmxDtdResolver());
      // Do not resolve external general entities from the input file.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Validate the file against its DTD.
      reader.setValidation(true);

      // Step 1: Get TMX Version
      reader.addHandler("/tmx", new ElementHandler()
      {
        public void onStart(ElementPath path)
        {
          Element element = path.getCurrent();
          // Read at start, when attributes are available, so the version is set before the header
          // handler below runs.
          m_tmxVersion = element.attributeValue("version");
        }

        public void onEnd(ElementPath path)
        {
        }
      });

      // Step 2: Load TMX header
      reader.addHandler("/tmx/header", new ElementHandler()
      {

        public void onStart(ElementPath path)
        {
        }

        public void onEnd(ElementPath path)
        {
          Element element = path.getCurrent();
          // Detaching in onEnd drops the element from the document being built, which keeps memory
          // flat on large files. The header survives only through m_tmx.
          element.detach();

          m_tmx = new TmxHeader(element);
          m_tmx.setTmxVersion(m_tmxVersion);
        }
      });

      // Step 3: Verifies the content
      reader.addHandler("/tmx/body/tu", new ElementHandler()
      {
        public void onStart(ElementPath path)
        {
          // Keeping TU count
          m_tuCount++;
        }

        public void onEnd(ElementPath path)
        {
          Element element = path.getCurrent();

          // Validating language/encoding.
          List<Element> tuvs = element.elements("tuv");

          for (int i = 0, max = tuvs.size(); i < max; i++)
          {
            Element tuv = tuvs.get(i);
            String localeStr = tuv.attributeValue("lang");
            Locale locale = Locale.makeLocale(localeStr);

            Element segment = tuv.element("seg");
            // getText gives only the seg's direct text, not text inside inline tags such as ph. A
            // tuv without a seg throws here, and the whole check is reported as failed.
            String text = segment.getText();
            if (hasWrongEncoding(locale, text))
            {
              logSuspiciousEncoding(m_tuCount, element.attributeValue("tuid"), text);
              // One message per TU: the remaining tuvs of a flagged TU are not checked.
              break;
            }

            if (hasWrongLanguage(locale, text))
            {
              logSuspiciousLanguage(m_tuCount, element.attributeValue("tuid"), locale, text);
              break;
            }
          }
          // Detached once checked, so TUs do not pile up in memory.
          element.detach();
        }
      });

      reader.read(new File(p_url));

      StringBuffer sb = new StringBuffer();
      sb.append("\n     Sanity Check Summary: ");
      sb.append(new Date());
      sb.append("\n              File: ");
      sb.append(p_url);
      sb.append("\n     Encoding errors: ");
      sb.append(m_incorrectEncodingCount);
      sb.append("\n     Language errors: ");
      sb.append(m_incorrectLanguageCount);

      // With split info, the summary goes to its log here. After m_splitInfo is cleared it goes
      // once more to stdout below, and later calls log to stdout.
      if (m_splitInfo != null)
      {
        log(sb.toString());
      }
      m_splitInfo = null;

      // Finally, log the count
      log(sb.toString());
    }
    catch (Exception ex)
    {
      // The stack trace is logged only when the exception has no message.
      log(ex.getMessage() != null ? ex.getMessage() : ExceptionUtils.getStackTrace(ex));
      log("\n\nSanity check failed!");
      result = true;
    }
    return result;
  }
}
