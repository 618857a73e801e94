/*
 * Converts text inside TMX segments into ph elements wherever a configured regular expression
 * matches. setConfig must run first: it loads a properties file and compiles, in order, the
 * patterns named by the active-converters list; until then convertRegXTextToTags leaves every TU
 * unchanged. process walks each tu under the body and hands it to processTu. processTu rewrites
 * the tu's segs through convertRegXTextToTags, logs the XML before and after any change, and
 * reports failures through a true return instead of throwing.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmxRegXTextToTag {

    static Logger logger = LoggerFactory.getLogger(TmxRegXTextToTag.class);

    /**
     * Static, so calling setDebug on any instance switches console tracing on or off for all
     * instances.
     */
    private static boolean debug = false;
    /**
     * Per instance, like configuration, so each instance uses the patterns compiled by its own
     * setConfig call.
     */
    private List<Pattern> expressions = null;

    /**
     * Stays null until setConfig loads a file; convertRegXTextToTags treats null as nothing to
     * convert.
     */
    private PropertiesConfiguration configuration = null;
    public static final String s_TOOLNAME = "TextToTag converter";

    public void setDebug(boolean state) {
        debug = state;
    }

    // main interface
    public void setConfig(String config) throws Exception {
        // A blank path keeps any earlier configuration and patterns as they were.
        if (StringUtils.isBlank(config)) {
            return;
        }
        configuration = new PropertiesConfiguration();
        InputStream stream = new FileInputStream(config);
        try {
            configuration.load(stream);
        } finally {
            stream.close();
        }
        // If an active name has no expression, this throws after configuration has already been
        // replaced, and expressions keeps its previous value.
        expressions = getCompiledExpressions();
    }

    // main interface
    public boolean process(Document doc) {

        boolean hasError = false;
        if (doc == null) {
            return false;
        }

        Element root = doc.getRootElement();
        Element body = root.element("body");

        // User defined text-to-tag conversion(s)
        Iterator<Element> i = body.elementIterator("tu");
        while (i.hasNext()) {
            Element tu = i.next();
            // processTu is called before the OR, so every TU is processed even after an earlier
            // error; the result is true if any TU failed.
            hasError = processTu(tu) || hasError;
        }

        return hasError;
    }

    public boolean processTu(Element p_tu) {

        String tuId = p_tu.attributeValue("tuid");
        // Substitute text so log messages still read sensibly when the tu has no tuid.
        tuId = (tuId == null) ? "null" : tuId;
        try {
            // Captured before conversion so the log can show both versions.
            String before = p_tu.asXML();
            if (convertRegXTextToTags(p_tu)) {
                logger.info(
                        "Tuid (" + tuId + ")" + "\nText-To-Tag (user defined conversion(s)):\nBEFORE:\n" + before + "\nAFTER:\n" + p_tu.asXML());
            }
        }
        catch (Exception ex) {
            logger.error("Tuid (" + tuId + ")" + "\nRegXTextToTags error " + ExceptionUtils.getMessage(ex));
            // The error is logged and reported through the return value, so one bad TU does not
            // stop process.
            return true;
        }

        p_tu.normalize();
        return false;
    }

    /**
     * Converts text matching the user defined configuration expressions into
     * ph elements.
     * 
     * @param p_tu
     * @return true if the TU was altered.
     */

    public boolean convertRegXTextToTags(Element p_tu) throws Exception {
        boolean tuAltered = false;
        boolean found = false;
        if (this.configuration == null) {
            return false;
        }
        // Merging adjacent text nodes first lets a pattern match text that was spread over several
        // nodes.
        p_tu.normalize();
        List<Element> tuvs = p_tu.elements("tuv");
        for (Element tuv : tuvs) {
            List<Element> segs = tuv.elements("seg");
            for (Element seg : segs) {
                if (TmxRegXTextToTag.debug) {
                    System.out.println("BEFORE:\n" + seg.asXML());
                }
                // Each pass converts at most one match and then rescans the seg from its start,
                // until no pattern matches any text node. For example, "Press %s now" with pattern
                // %s becomes text "Press ", ph "%s" and text " now", and the next pass finds
                // nothing in " now" and stops. The ph is not a text node, so its text is never
                // matched again.
                do {
                    found = false;
                    List<Node> content = seg.content();
                    for (Node node : content) {
                        if (node.getNodeType() == Node.TEXT_NODE) {
                            Iterator iterator = expressions.iterator();
                            // Patterns are tried in configuration order; the first one that
                            // matches this node wins.
                            do {
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                Pattern expression = (Pattern) iterator.next();
                                if (TmxRegXTextToTag.debug) {
                                    System.out.println("[expression]:" + expression + "   [node check]:" + node.getText());
                                }
                                Matcher m = expression.matcher(node.getText());
                                if (m.find()) {
                                    tuAltered = true;
                                    found = true;
                                    Node head = DocumentHelper.createText(node.getText().substring(0, m.start()));
                                    Element ph = DocumentHelper.createElement("ph").addText(m.group(0));
                                    Node tail = DocumentHelper.createText(node.getText().substring(m.end()));
                                    // Head goes in front of the original node, and ph and tail go
                                    // right after it; detaching the node then leaves head, ph and
                                    // tail in its place.
                                    seg.content().add(seg.content().indexOf(node), head);
                                    seg.content().add(seg.content().indexOf(node) + 1, ph);
                                    seg.content().add(seg.content().indexOf(node) + 2, tail);
                                    node.detach();
                                    // Merges the new text nodes with neighbouring text so the next
                                    // pass sees whole runs.
                                    seg.normalize();
                                }
                            } while (!found);
                        }
                        if (found) {
                            // The content list has just been changed, so the scan stops here and
                            // the outer loop starts over on a fresh list.
                            break;
                        }
                    }
                    if (TmxRegXTextToTag.debug && found) {
                        System.out.println("AFTER:\n" + seg.asXML());
                    }
                } while (found);
            }
        }
        return tuAltered;
    }

    private List<Pattern> getCompiledExpressions() {
        List<Pattern> patterns = new ArrayList<Pattern>();
        List<String> names = getActiveExpressions();
        for (String name : names) {
            // Each active name N is looked up under the key tmx.texttotag.N.
            String expression = configuration.getString("tmx.texttotag." + name);
            if (!StringUtils.isEmpty(expression)) {
                Pattern pattern = Pattern.compile(expression);
                patterns.add(pattern);
            } else {
                throw new RuntimeException("Expression not found: " + name);
            }
        }
        return patterns;
    }

    private List<String> getActiveExpressions() {
        List<String> names = configuration.getList("tmx.texttotag.converters.active");
        return names;
    }

}
