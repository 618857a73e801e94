/*
 * Static helpers for dom4j trees and XML text. They serialize elements whole, as a start tag only,
 * or with namespace declarations stripped or re-added; escape and unescape entity and character
 * references; extract the text or markup inside an element; find siblings and lift child content
 * into a parent; and write a document as UTF-8. The namespace-free variants pass serialized text
 * through two shared precompiled patterns, first dropping xmlns declarations and then closing the
 * gap left before '>'. getInnerXmlNoNamespace builds on getInnerXml, which escapes text through
 * encodeXmlEntities, and removeElementsPullupContent applies removeElementPullupContent to each
 * XPath match. The only fields are immutable compiled patterns, so the methods share no changing
 * state and need no call order.
 */
package org.brarimex.foundation3.xml;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XmlUtils {

    /**
     * Matches a default or prefixed namespace declaration with either quote style plus any
     * whitespace after it. For example, in <a xmlns="u" xmlns:p='v' b="1"> both declarations are
     * removed, giving <a b="1">.
     */
    private static final Pattern PATTERN_NAMESPACE = Pattern
            .compile("xmlns(:[^=]*?)?=['\"][^'\"]*?['\"]\\s*");

    /**
     * Removing the last attribute-like declaration leaves a space before '>'. For example, <a
     * xmlns="u"> becomes <a >, and this pattern turns it back into <a>. Only whitespace directly
     * before '>' is touched.
     */
    private static final Pattern PATTERN_TRAILINGSPACE = Pattern.compile("\\s+>");

    /**
     * The name-token check allows only ASCII letters, digits, '-', '.', '_' and ':'.
     */
    private static final Pattern PATTERN_NMTOKEN = Pattern
            .compile("[-._:A-Za-z0-9]+");

    /**
     * Serializes the whole element with dom4j and then strips namespace declarations from the
     * text. The regex works on the serialized string, so declarations are removed from nested
     * elements as well as the root.
     */
    public static String asXmlNoNamespace(Element element) {
        String result = element.asXML();
        result = PATTERN_NAMESPACE.matcher(result).replaceAll("");
        result = PATTERN_TRAILINGSPACE.matcher(result).replaceAll(">");
        return result;
    }

    /**
     * The input is decoded in one left-to-right pass, so "&amp;lt;" gives "&lt;" and not "<". Each
     * input char yields at most one output char, so an array of the input length always holds the
     * result.
     */
    public static String decodeXmlEntities(CharSequence text) {
        char[] result = new char[text.length()];
        int resultLength = 0;

        int length = text.length();
        l1: for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Named references are checked first. Each bound test such as i + 3 < length makes
            // sure the whole reference, including ';', lies inside the text before any charAt.
            // After a match, i skips to the ';' and the loop's i++ moves past it.
            if (ch == '&') {
                if (((i + 3) < length) && (text.charAt(i + 1) == 'l') && (text.charAt(i + 2) == 't')
                        && (text.charAt(i + 3) == ';')) {
                    result[resultLength++] = '<';
                    i += 3;
                }
                else if (((i + 3) < length) && (text.charAt(i + 1) == 'g') && (text.charAt(i + 2) == 't')
                        && (text.charAt(i + 3) == ';')) {
                    result[resultLength++] = '>';
                    i += 3;
                }
                else if (((i + 4) < length) && (text.charAt(i + 1) == 'a') && (text.charAt(i + 2) == 'm')
                        && (text.charAt(i + 3) == 'p') && (text.charAt(i + 4) == ';')) {
                    result[resultLength++] = '&';
                    i += 4;
                }
                else if (((i + 5) < length) && (text.charAt(i + 1) == 'a') && (text.charAt(i + 2) == 'p')
                        && (text.charAt(i + 3) == 'o') && (text.charAt(i + 4) == 's')
                        && (text.charAt(i + 5) == ';')) {
                    result[resultLength++] = '\'';
                    i += 5;
                }
                else if (((i + 5) < length) && (text.charAt(i + 1) == 'q') && (text.charAt(i + 2) == 'u')
                        && (text.charAt(i + 3) == 'o') && (text.charAt(i + 4) == 't')
                        && (text.charAt(i + 5) == ';')) {
                    result[resultLength++] = '"';
                    i += 5;
                }
                else {
                    if (((i + 2) < length) && (text.charAt(i + 1) == '#')) {
                        int j = i + 2;
                        char hex = text.charAt(j);
                        boolean isHex = false;
                        if ((hex == 'X') || (hex == 'x')) {
                            isHex = true;
                            j++;
                        }
                        // The digits are copied into the unused tail of result, starting at
                        // resultLength, as scratch space for parsing. This fits because
                        // resultLength never exceeds i. Writing a decoded char later overwrites
                        // the scratch.
                        int numPos = resultLength;
                        char numCh;
                        while ((j < length) && (';' != (numCh = text.charAt(j)))) {
                            if (numCh == '&') {
                                result[resultLength++] = ch;
                                // another '&' starts before ';', keep this one literal
                                continue l1;
                            }
                            result[numPos++] = numCh;
                            j++;
                        }
                        // A ';' was found before the end of the text. Otherwise the reference is
                        // unterminated, and only the '&' is emitted. Because i is not advanced,
                        // the following chars are then decoded again as ordinary text.
                        if (j < length) {
                            int codePoint;
                            try {
                                codePoint = Integer.parseInt(new String(result,
                                        resultLength, numPos - resultLength),
                                        isHex ? 16 : 10);
                            }
                            catch (NumberFormatException e) {
                                // A malformed number keeps the '&' literal and decodes nothing.
                                // This covers an empty number in "&#;" or "&#x;" and a non-digit
                                // in "&#x4G;".
                                result[resultLength++] = ch;
                                continue;
                            }
                            // Only values that fit one char are decoded, for example "&#x41;" ->
                            // 'A' and "&#65;" -> 'A'. Negative values and values above 0xFFFF
                            // leave the '&' literal.
                            if ((codePoint >= Character.MIN_VALUE)
                                    && (codePoint <= Character.MAX_VALUE)) {
                                result[resultLength++] = (char) codePoint;
                                // Setting i to the ';' position makes the loop continue after the
                                // whole reference. For example, "&#65;x" decodes to "Ax".
                                i = j;
                            }
                            else {
                                // This branch does not advance i, so the digits after the literal
                                // '&' are copied through unchanged.
                                result[resultLength++] = ch;
                            }
                            continue;
                        }
                        else {
                            result[resultLength++] = ch;
                            continue;
                        }
                    }
                    result[resultLength++] = ch;
                }
            }
            else {
                result[resultLength++] = ch;
            }
        }
        return new String(result, 0, resultLength);

    }

    /**
     * Writes the element and all its descendants with dom4j's pretty-print format, which indents
     * and puts children on new lines. A StringWriter is the target, so an IOException is not
     * expected; if one occurs it is rethrown unchecked.
     */
    public static String elementToPrettyString(Element element) {
        try {
            StringWriter out = new StringWriter();
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(element);
            return out.toString();
        }
        catch (IOException ex) {
            throw new RuntimeException(
                    "unexpected XMLWriter exception: " + ex.getMessage());
        }
    }

    /**
     * writeOpen writes only the element's start tag, with no content and no end tag.
     */
    public static String elementToString(Element element) {
        try {
            StringWriter out = new StringWriter();
            XMLWriter writer = new XMLWriter(out);
            writer.writeOpen(element);
            return out.toString();
        }
        catch (IOException ex) {
            throw new RuntimeException(
                    "unexpected XMLWriter exception: " + ex.getMessage());
        }
    }

    /**
     * This is the start-tag form of elementToString, with declarations removed by the same two
     * patterns as asXmlNoNamespace.
     */
    public static String elementToStringNoNamespace(Element element) {
        try {
            StringWriter out = new StringWriter();
            XMLWriter writer = new XMLWriter(out);
            writer.writeOpen(element);
            String result = out.toString();
            result = PATTERN_NAMESPACE.matcher(result).replaceAll("");
            result = PATTERN_TRAILINGSPACE.matcher(result).replaceAll(">");
            return result;
        }
        catch (IOException ex) {
            throw new RuntimeException(
                    "unexpected XMLWriter exception: " + ex.getMessage());
        }
    }

    /**
     * The start tag is written first. The element's own namespace and each additional namespace
     * are then rebuilt as xmlns attributes and inserted in front of the final '>'. A blank prefix
     * gives a default declaration, xmlns="uri"; any other prefix gives xmlns:prefix="uri".
     */
    @SuppressWarnings("unchecked")
    public static String elementToStringWithNamespaces(Element element) {
        try {
            StringWriter out = new StringWriter();
            XMLWriter writer = new XMLWriter(out);
            writer.writeOpen(element);
            String result = out.toString();

            StringBuffer temp = new StringBuffer();
            Namespace defaultns = element.getNamespace();
            // Namespace.NO_NAMESPACE means the element has no namespace, so no declaration is
            // written for it.
            if (defaultns != null && defaultns != Namespace.NO_NAMESPACE) {
                if (StringUtils.isBlank(defaultns.getPrefix())) {
                    temp.append(' ').append("xmlns");
                    temp.append("=\"").append(defaultns.getURI()).append("\"");
                }
                else {
                    temp.append(' ').append("xmlns:")
                            .append(defaultns.getPrefix());
                    temp.append("=\"").append(defaultns.getURI()).append("\"");
                }
            }
            for (Namespace ns : (List<Namespace>) element.additionalNamespaces()) {
                if (StringUtils.isBlank(ns.getPrefix())) {
                    temp.append(' ').append("xmlns").append("=\"");
                    temp.append(ns.getURI()).append("\"");
                }
                else {
                    temp.append(' ').append("xmlns:").append(ns.getPrefix());
                    temp.append("=\"").append(ns.getURI()).append("\"");
                }
            }
            temp.append(">");
            // The pattern ">$" matches only the '>' at the very end, the one that closes the start
            // tag. quoteReplacement is needed because a URI containing '$' or '\' would otherwise
            // be read as a group reference or an escape in the replacement string.
            result = result.replaceFirst(">$",
                    Matcher.quoteReplacement(temp.toString()));

            return result;
        }
        catch (IOException ex) {
            throw new RuntimeException(
                    "unexpected XMLWriter exception: " + ex.getMessage());
        }

    }

    /**
     * Escapes only '<', '>' and '&', which is enough for element text but not for quoted attribute
     * values. Blank input, whether null, empty or whitespace only, is returned as it is. Example:
     * "a<b & c" becomes "a&lt;b &amp; c".
     */
    public static String encodeXmlEntities(String s) {
        if (StringUtils.isBlank(s))
            return s;

        StringBuffer result = new StringBuffer(s.length());
        for (int max = s.length(), i = 0; i < max; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '&':
                result.append("&amp;");
                break;
            default:
                result.append(c);
            }
        }

        return result.toString();

    }

    /**
     * Escapes all five predefined entities, so the result is safe inside either quote style.
     * Example: "say \"hi\" & 'bye'" becomes "say &quot;hi&quot; &amp; &apos;bye&apos;".
     */
    public static String encodeXmlEntitiesFull(String s) {
        if (StringUtils.isBlank(s))
            return s;

        StringBuffer result = new StringBuffer(s.length());
        for (int max = s.length(), i = 0; i < max; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '"':
                result.append("&quot;");
                break;
            case '&':
                result.append("&amp;");
                break;
            case '\'':
                result.append("&apos;");
                break;
            default:
                result.append(c);
            }
        }

        return result.toString();

    }

    /**
     * Like encodeXmlEntities, but also escapes '"'. This suits a value that will sit inside double
     * quotes, while apostrophes stay literal.
     */
    public static String encodeXmlEntitiesDoubleQuote(String s) {
        if (StringUtils.isBlank(s))
            return s;

        StringBuffer result = new StringBuffer(s.length());
        for (int max = s.length(), i = 0; i < max; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '"':
                result.append("&quot;");
                break;
            case '&':
                result.append("&amp;");
                break;
            default:
                result.append(c);
            }
        }

        return result.toString();

    }

    /**
     * Like encodeXmlEntities, but also escapes the apostrophe. This suits a value that will sit
     * inside single quotes, while '"' stays literal.
     */
    public static String encodeXmlEntitiesSingleQuote(String s) {
        if (StringUtils.isBlank(s))
            return s;

        StringBuffer result = new StringBuffer(s.length());
        for (int max = s.length(), i = 0; i < max; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '\'':
                result.append("&apos;");
                break;
            case '&':
                result.append("&amp;");
                break;
            default:
                result.append(c);
            }
        }

        return result.toString();

    }

    /**
     * Concatenates the direct text and CDATA children in order, adding whatever getText returns
     * for each child element. Comments, processing instructions and other node types contribute
     * nothing.
     */
    @SuppressWarnings("unchecked")
    public static String getInnerText(Element element) {
        StringBuffer result = new StringBuffer();
        List<Node> content = element.content();
        for (int max = content.size(), i = 0; i < max; i++) {
            Node node = content.get(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                result.append(node.getText());
            }
            else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.append(node.getText());
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.append(node.getText());
            }
        }
        return result.toString();
    }

    /**
     * Rebuilds the markup between the element's own tags. Text and CDATA are re-escaped, so CDATA
     * content comes out as ordinary escaped text rather than a CDATA section. Child elements are
     * serialized whole with asXML, and other node types are dropped.
     */
    @SuppressWarnings("unchecked")
    public static String getInnerXml(Element element) {
        StringBuffer result = new StringBuffer();
        List<Node> content = element.content();
        for (int max = content.size(), i = 0; i < max; i++) {
            Node node = content.get(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                result.append(XmlUtils.encodeXmlEntities(node.getText()));
            }
            else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.append(XmlUtils.encodeXmlEntities(node.getText()));
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.append(node.asXML());
            }
        }
        return result.toString();
    }

    public static String getInnerXmlNoNamespace(Element element) {
        String result = getInnerXml(element);
        result = PATTERN_NAMESPACE.matcher(result).replaceAll("");
        result = PATTERN_TRAILINGSPACE.matcher(result).replaceAll(">");
        return result;
    }

    /**
     * Like getInnerXml, but bpt, ept, ph and it children are emitted as empty elements. bpt, ept
     * and ph are renamed to bx, ex and x, while it keeps its name. A clone is changed so that the
     * source tree is left intact. Example: a ph child with id 1 and content {0} is emitted as an
     * empty x element with id 1.
     */
    @SuppressWarnings("unchecked")
    public static String getInnerXmlForTm(Element element) {
        StringBuffer result = new StringBuffer();
        List<Node> content = element.content();
        for (int max = content.size(), i = 0; i < max; i++) {
            Node node = content.get(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                result.append(XmlUtils.encodeXmlEntities(node.getText()));
            }
            else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.append(XmlUtils.encodeXmlEntities(node.getText()));
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getName();
                if ("bpt".equals(name) || "ept".equals(name) || "ph".equals(name)
                        || "it".equals(name)) {
                    Element clone = (Element) node.clone();
                    clone.clearContent();
                    if ("bpt".equals(name))
                        clone.setName("bx");
                    else if ("ept".equals(name))
                        clone.setName("ex");
                    else if ("ph".equals(name))
                        clone.setName("x");
                    result.append(clone.asXML());
                }
                else {
                    result.append(node.asXML());
                }
            }
        }
        return result.toString();
    }

    /**
     * The sibling is found by position in the parent's content list, which holds all node types,
     * so it may be a text node rather than an element. The last child returns null. The node must
     * have a parent element.
     */
    @SuppressWarnings("unchecked")
    public static Node getNextSibling(Node node) {
        Element parent = node.getParent();
        int index = parent.indexOf(node);
        List<Node> content = parent.content();
        int size = content.size();
        return (((index == size - 1) ? null : content.get(index + 1)));
    }

    /**
     * This works like getNextSibling but looks one position back. It returns null for the first
     * child and also needs a parent element.
     */
    @SuppressWarnings("unchecked")
    public static Node getPreviousSibling(Node node) {
        Element parent = node.getParent();
        int index = parent.indexOf(node);
        List<Node> content = parent.content();
        return (((index == 0) ? null : content.get(index - 1)));
    }

    /**
     * Text and CDATA children are copied as they are. A child element adds one space if the value
     * of its typeAttribute appears in whitespaceTypes, and adds nothing otherwise. Example: with
     * whitespaceTypes {"lb"}, text "a", an element with type="lb", then text "b" gives "a b". A
     * missing attribute yields null, which matches only if the array holds null.
     */
    @SuppressWarnings("unchecked")
    public static String getTextWithWhite(Element element,
            String typeAttribute,
            String[] whitespaceTypes) {
        StringBuffer result = new StringBuffer();
        List<Node> content = element.content();
        for (int max = content.size(), i = 0; i < max; i++) {
            Node node = content.get(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                result.append(node.getText());
            }
            else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.append(node.getText());
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String type = elem.attributeValue(typeAttribute);
                if (ArrayUtils.contains(whitespaceTypes, type)) {
                    result.append(' ');
                }
            }
        }
        return result.toString();
    }

    /**
     * Nodes other than elements always report no content. For elements, dom4j's own hasContent is
     * used.
     */
    public static boolean hasContent(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            return ((Element) node).hasContent();
        }
        else {
            return false;
        }
    }

    /**
     * Replaces the element with its own children at the same position. The index is read before
     * detach, because detaching shifts later siblings down. Example: parent content [A, E, B],
     * where E holds [x, y], becomes [A, x, y, B]. The element must have a parent element.
     */
    @SuppressWarnings("unchecked")
    public static void removeElementPullupContent(Element element) {
        Element parent = element.getParent();
        int index = parent.indexOf(element);
        element.detach();
        parent.content().addAll(index, element.content());
    }

    /**
     * The XPath ".//name" selects matching descendants of root, not root itself. The whole list is
     * gathered before any element is removed.
     */
    public static void removeElementsPullupContent(Element root,
            String containedElement) {
        @SuppressWarnings("unchecked")
        List<Element> elements = root.selectNodes(".//" + containedElement);
        for (Element elem : elements) {
            removeElementPullupContent(elem);
        }
    }

    /**
     * Writes the document as UTF-8 through a buffered writer. Closing the writer in finally
     * flushes the buffer, so without it buffered output could be lost. Closing it also closes the
     * caller's stream. An IOException is rethrown wrapped in a RuntimeException.
     */
    public static void saveDocument(Document document, OutputStream out) {
        OutputStreamWriter streamWriter = null;

        try {
            streamWriter = new OutputStreamWriter(new BufferedOutputStream(out),
                    "UTF-8");
            document.write(streamWriter);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            IOUtils.closeQuietly(streamWriter);
        }
    }

    /**
     * matches requires the whole string to fit the pattern, and the pattern needs at least one
     * char, so "" returns false and "a b" returns false because of the space.
     */
    public static boolean isNMTOKEN(String s) {
        return PATTERN_NMTOKEN.matcher(s).matches();
    }

}
