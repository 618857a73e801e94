package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;

public class TmxRemoveStylesheet
{
  private LineNumberReader m_reader;
  private PrintWriter m_writer;
  private String m_filename;

  public TmxRemoveStylesheet()
  {
  }

  public static void main(String[] argv)
  {
    // The exit status is main2's result: 0 once the file loop finishes, -1 for usage errors or any
    // throwable.
    System.exit(main2(argv));
  }

  public static int main2(String[] argv)
  {
    TmxRemoveStylesheet remover = new TmxRemoveStylesheet();
    String defaultEncoding = null;

    Arguments getopt = new Arguments();
    getopt.setUsage(new String[]
    {
        "Usage: TmxRemoveStylesheet [-e encoding] FILE [FILES...]", "",
        "Removes Trados font tables and stylesheets from TMX files.", "", "Options:",
        "\t-e encoding: if the TMX header specifies no encoding (and thus defaults to UTF-8),",
        "\t   this parameter allows to force a specific IANA encoding to use instead.",
        "\t   See http://www.iana.org/assignments/character-sets for the full list.", "\t-h: show this help.", "\n" });
    getopt.parseArgumentTokens(argv, new char[]
    { 'e' });

    int c;
    while ((c = getopt.getArguments()) != -1)
    {
      switch (c)
      {
      case 'e':
        String temp = getopt.getStringParameter();
        // Maps the IANA name to a Java charset name. A null result means unknown and ends with
        // usage.
        defaultEncoding = CodesetMapper.getJavaEncoding(temp);
        if (defaultEncoding == null)
        {
          System.err.println("Unknown IANA encoding " + temp + ".\n");
          getopt.printUsage();
          return -1;
        }
        info("Using default encoding " + defaultEncoding);
        break;

      case 'h':
      default:
        // -h shares the default branch. Only unrecognized options print an error, and both return
        // -1.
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
      System.err.println("No TMX files specified.\n");
      getopt.printUsage();
      return -1;
    }

    try
    {
      String file, encoding;
      int max = fileNames.size();
      for (int i = 0; i < max; i++)
      {
        file = fileNames.get(i);
        // A missing file is reported and skipped. The other files are still processed and the
        // result stays 0.
        if (!new File(file).exists())
        {
          System.err.println("File `" + file + "' does not exist.\n");
        }
        else
        {
          // The -e value is used when the file declares no encoding, or when reading it for
          // detection throws IOException.
          encoding = getEncoding(file, defaultEncoding);
          if (encoding == null)
          {
            System.err.println("No encoding found for file " + file + ", please specify with -e.\n");
            getopt.printUsage();
          }
          else
          {
            remover.removeStylesheet(file, encoding);
          }
        }
      }
      return 0;
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
    return -1;
  }

  /**
   * Write the specified message to the log.
   * 
   * @param p_message
   *          The message to log.
   */
  public static void log(String p_message)
  {
    System.err.println(p_message);
  }

  /**
   * Write the specified debug message to the log.
   * 
   * @param p_message
   *          The message to log.
   */
  public static void debug(String p_message)
  {
    log(p_message);
  }

  /**
   * Write the specified informational message to the log.
   * 
   * @param p_message
   *          The message to log.
   */
  public static void info(String p_message)
  {
    log(p_message);
  }

  public String getBaseName(String p_name)
  {
    // Example: "tm/data.tmx" gives "tm/data". A name with no '.' makes substring throw.
    return p_name.substring(0, p_name.lastIndexOf(".")); //$NON-NLS-1$
  }

  public String getExtension(String p_name)
  {
    // Example: "data.tmx" gives "tmx". With no '.' the whole name is returned.
    return p_name.substring(p_name.lastIndexOf(".") + 1); //$NON-NLS-1$
  }

  public void createInputReader(String url, String encoding) throws Exception
  {
    // Open the TMX file for line-by-line reading
    m_reader = new LineNumberReader(new InputStreamReader(new FileInputStream(url), encoding));
  }

  public void startOutputFile(String base, String encoding) throws Exception
  {
    // Output goes next to the input, e.g. "data.tmx" becomes "data-nostyle.tmx", replacing any
    // existing file of that name.
    m_filename = base + "-nostyle.tmx";
    debug("Writing to file " + m_filename);
    // Written in the input encoding, so the XML declaration copied from the input still holds.
    m_writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(m_filename)),
        encoding));
  }

  public void closeInputFile() throws Exception
  {
    m_reader.close();
  }

  public void closeOutputFile() throws Exception
  {
    m_writer.close();
  }

  public String removeStylesheet(String url, String encoding) throws Exception
  {
    String line, temp;
    String baseName = getBaseName(url);
    info("Removing stylesheet from file `" + url + "'");

    // Open input and output files
    createInputReader(url, encoding);
    startOutputFile(baseName, encoding);

    boolean ignore = false;
    // Line based: a prop is recognized only when its start tag begins a trimmed line. That line
    // is dropped and, unless it holds the </prop> itself, so is every line up to and including the
    // next one containing </prop>. All other lines are copied unchanged.
    while ((line = m_reader.readLine()) != null)
    {
      temp = line.trim();
      if (temp.startsWith("<prop type=\"RTFFontTable\">"))
      {
        ignore = temp.indexOf("</prop>") < 0;
      }
      else if (temp.startsWith("<prop type=\"RTFStyleSheet\">"))
      {
        ignore = temp.indexOf("</prop>") < 0;
      }
      else if (ignore && temp.indexOf("</prop>") >= 0)
      {
        ignore = false;
      }
      else if (!ignore)
      {
        m_writer.println(line);
      }

    }

    // Close output file
    closeOutputFile();
    closeInputFile();
    info("Stylesheet removed, file = `" + m_filename + "'");
    // Returns the path of the written file.
    return m_filename;
  }

  /**
   * Reads in beginning of a TMX file and looks for encoding value.
   * 
   * @param file
   *          TMX file to check
   * @param defaultEncoding
   *          default encoding to return in case the file declares none (in place of UTF-8) or
   *          cannot be read.
   * 
   * @return encoding name if found, otherwise a given default encoding.
   */
  public static String getEncoding(String file, String defaultEncoding)
  {
    try
    {
      return XmlEncodingDetector.getEncoding(new FileInputStream(file), defaultEncoding != null ? defaultEncoding : "UTF-8");
    }
    catch (IOException ex)
    {
      return defaultEncoding;
    }
  }
}
