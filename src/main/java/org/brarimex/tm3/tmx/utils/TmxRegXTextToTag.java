package org.brarimex.tm3.tmx.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class: This class takes a TMX document and converts text strings
 * that match configured regular expressions into TMX ph tags.
 * 
 */

public class TmxRegXTextToTag
{
  static Logger logger = LoggerFactory.getLogger(TmxRegXTextToTag.class);

  private static boolean debug = false;
  /**
   * Per instance, like configuration, so each instance uses the patterns compiled by its own
   * setConfig call.
   */
  private List<Pattern> expressions = null;
  private PropertiesConfiguration configuration = null;

  public static final String s_TOOLNAME = "TextToTag converter";

  public TmxRegXTextToTag()
  {
  }

  /**
   * set the debug state
   */
  public void setDebug(boolean state)
  {
    debug = state;
  }

  public void setConfig(String config) throws Exception
  {
    // A blank path leaves configuration null, and convertRegXTextToTags then returns false without
    // touching any unit.
    if (StringUtils.isBlank(config))
      return;

    configuration = new PropertiesConfiguration();
    try (InputStream stream = new FileInputStream(config))
    {
      configuration.load(stream);
    }

    // Compiled once here. A listed name with no expression makes setConfig throw, so a bad config
    // fails at load rather than on each unit.
    expressions = getCompiledExpressions();
  }

  /**
   * Process all TMX units in the document
   * 
   * @return true if processing of any unit failed
   */
  public boolean process(Document doc)
  {
    boolean hasError = false;
    if (doc == null)
      return false;

    Element root = doc.getRootElement();
    Element body = root.element("body");
    for (Iterator<Element> i = body.elementIterator("tu"); i.hasNext();)
    {
      Element tu = i.next();
      // processTu is called before the || so every unit is still processed after an earlier one
      // failed.
      hasError = processTu(tu) || hasError;
    }
    return hasError;
  }

  /**
   * Process a single TMX unit and
   * its associated structured translations.
   * 
   * @return true if an error occurred
   */
  public boolean processTu(Element p_tu)
  {
    String tuId = p_tu.attributeValue("tuid");
    tuId = (tuId == null) ? "null" : tuId;

    try
    {
      // Snapshot taken before conversion, since the unit is changed in place.
      String before = p_tu.asXML();

      if (convertRegXTextToTags(p_tu))
      {
        logger.info("Tuid (" + tuId + ")\nText-To-Tag (user defined conversion(s)):\nBEFORE:\n" + before
            + "\nAFTER:\n" + p_tu.asXML());
      }
    }
    catch (Exception ex)
    {
      logger.error("Tuid (" + tuId + ")\nRegXTextToTags error " + ExceptionUtils.getMessage(ex));
      return true;
    }

    // Reached only on success; the error path returns before it.
    p_tu.normalize();
    return false;
  }

  /**
   * convertRegXTextToTags converts text in the segments of a TMX unit
   * that matches one of the configured expressions into ph elements.
   * 
   * @return tuAltered - true if the unit content is altered
   */
  public boolean convertRegXTextToTags(Element p_tu) throws Exception
  {

    boolean tuAltered = false;
    boolean found = false;

    if (configuration == null)
    {
      return false;
    }

    // Merges adjacent text nodes first, so a match spanning two of them can be found.
    p_tu.normalize();
    List<Element> tuvs = p_tu.elements("tuv");

    for (Element tuv : tuvs)
    {
      List<Element> segs = tuv.elements("seg");

      for (Element seg : segs)
      {
        if (debug)
        {
          System.out.println("BEFORE:\n" + seg.asXML());
        }

        // Loop repeats only when found == true to find repeating patterns
        do
        {
          // After each replacement the content list has changed, so the scan restarts from the
          // first node. The loop ends after a full pass finds no match. A new ph's text is element
          // content, not a segment text node, so it is not matched again.
          found = false;

          // Iterate through sub-elements of segment
          // Will find and replace the first text node it finds that has
          // a recognized pattern
          List<Node> content = seg.content();

          // iterate through monolingual segment elements
          for (Node node : content)
          {
            // if element is text node
            if (node.getNodeType() == Node.TEXT_NODE)
            {
              // iterate through regular expressions
              for (Pattern expression : expressions)
              {
                if (debug)
                {
                  System.out.println("[expression]:" + expression + "   [node check]:" + node.getText());
                }

                // Expressions are tried in configured order and the first that matches a node
                // wins. Only its first match in that node is replaced per pass.
                Matcher m = expression.matcher(node.getText());
                if (m.find() == true)
                {
                  tuAltered = true;
                  found = true;

                  // Example: text "ab12cd" with pattern \d+ gives text "ab", <ph>12</ph> and text
                  // "cd".
                  Text text = DocumentHelper.createText(node.getText().substring(0, m.start()));
                  Element ph = DocumentHelper.createElement("ph").addText(m.group(0));
                  Text text1 = DocumentHelper.createText(node.getText().substring(m.end()));

                  // indexOf(node) is read again after each add. Inserting before node shifts it
                  // right, so the order becomes text, node, ph, text1, and detaching node leaves
                  // text, ph, text1.
                  seg.content().add(seg.content().indexOf(node), text);
                  seg.content().add(seg.content().indexOf(node) + 1, ph);
                  seg.content().add(seg.content().indexOf(node) + 2, text1);
                  node.detach();
                  seg.normalize();
                  // Stop iterating the content list right after changing it; the do loop rescans.
                  break;
                }
              }

              if (found)
                break;
            }
          }
          if (debug && found)
          {
            System.out.println("AFTER:\n" + seg.asXML());
          }

        } while (found);

      }

    }

    return tuAltered;
  }

  /**
   * Retrieves {@code List} with precompiled regular expression patterns which can be used in {@code Matcher}s.
   */
  private List<Pattern> getCompiledExpressions()
  {
    List<Pattern> patterns = new ArrayList<>();
    List<String> names = getActiveExpressions();
    for (String name : names)
    {
      // Each active name is looked up under the key tmx.texttotag.<name>.
      String expression = configuration.getString("tmx.texttotag." + name);
      if (!StringUtils.isEmpty(expression))
      {
        Pattern pattern = Pattern.compile(expression);
        patterns.add(pattern);
      }
      else
      {
        throw new RuntimeException("Expression not found: " + name);
      }
    }
    return patterns;
  }

  private List<String> getActiveExpressions()
  {
    // @formatter:off
    List<String> names = Arrays.stream(configuration.getStringArray("tmx.texttotag.converters.active"))
                               .collect(Collectors.toList());
    // @formatter:on
    return names;
  }
}
