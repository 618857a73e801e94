/*
 * Reads and normalises the children of a TXML segment element through dom4j. The space helpers
 * scan the segment's content in document order and treat the first "source" child as the divider:
 * a "ws" before it is leading space, and a "ws" after it is trailing space. The comment helpers
 * fold stray "comment" children and a "note" attribute into one "comments" container.
 * getLastComment runs that step first, then returns the comment with the greatest creationdate
 * using the shared comparator.
 */
package org.brarimex.tm3.txml.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.core.utils.UTC;

public class TxmlUtils {

    static private final CommentByDateComparator commentByDateComparator = new CommentByDateComparator();

    /**
     * Returns null when "source" comes before any "ws" or when neither exists; text and other node
     * types are skipped.
     */
    static public Element getLeadingSpaceElement(Element segment) {
        List<Node> content = getContent(segment);
        int max = content.size();

        for (int i = 0; i < max; i++) {
            Node node = content.get(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("ws".equals(node.getName()))
                    return (Element) node;

                if ("source".equals(node.getName()))
                    return null;
            }
        }

        return null;
    }

    /**
     * Only a "ws" found after "source" is returned, so a leading "ws" is never taken as trailing
     * space.
     */
    public static Element getTrailingSpaceElement(Element segment) {
        Node source = null;
        List<Node> content = getContent(segment);
        int max = content.size();

        for (int i = 0; i < max; i++) {
            Node node = content.get(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("ws".equals(node.getName()) && source != null)
                    return (Element) node;

                if ("source".equals(node.getName()))
                    source = node;
            }
        }

        return null;
    }

    /**
     * Unlike getLeadingSpaceElement this never returns null: with no leading "ws" it creates one,
     * and a segment lacking "source" is treated as malformed.
     */
    static public Element getOrCreateLeadingSpaceElement(Element segment) {
        List<Node> content = getContent(segment);
        int max = content.size();

        for (int i = 0; i < max; i++) {
            Node node = content.get(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("ws".equals(node.getName()))
                    return (Element) node;

                if ("source".equals(node.getName())) {
                    Element result = DocumentFactory.getInstance().createElement("ws");
                    // content() is the element's live content list, so inserting at the index of
                    // "source" places the new "ws" directly before it in the segment.
                    content.add(i, result);
                    return result;
                }
            }
        }

        throw new RuntimeException("Segment without source: " + segment.asXML());
    }

    static private List<Node> getContent(Element element) {
        return element.content();
    }

    /**
     * Repeated calls change nothing more, because the comments have already been moved and the
     * note removed.
     */
    static public void fixSegmentComments(Element segment) {
        Element comments = segment.element("comments");
        List<Element> floatingComments = segment.elements("comment");

        if (floatingComments.size() > 0) {
            if (comments == null)
                comments = segment.addElement("comments");

            for (Element comment : floatingComments)
                comments.add(comment.detach());
        }

        if (segment.attribute("note") != null) {
            if (comments == null) {
                comments = segment.addElement("comments");
            }
            Element comment = comments.addElement("comment");
            comment.setText(segment.attributeValue("note"));
            comment.addAttribute("creationid", "unknown");
            // The note has no author or date of its own, so a placeholder author and the
            // conversion time are filled in.
            comment.addAttribute("creationdate", UTC.valueOfNoSeparators(new Date()));
            comment.addAttribute("type", "text");
            // Removing the attribute keeps a later call from adding the same note twice.
            segment.remove(segment.attribute("note"));
        }
    }

    static public Element getLastComment(Element segment) {
        TxmlUtils.fixSegmentComments(segment);

        Element result = null;
        Element comments = segment.element("comments");
        if (comments != null) {
            // Sorting a copy leaves the document's comment order untouched.
            ArrayList<Element> commentList = new ArrayList<Element>(comments.elements("comment"));
            if (commentList.size() > 0) {
                // Dates compare as strings and undated comments sort first; the sort is stable, so
                // among equal dates the one later in document order ends up last and is returned.
                Collections.sort(commentList, commentByDateComparator);
                result = commentList.get(commentList.size() - 1);
            }
        }
        return result;
    }

    static public class CommentByDateComparator implements Comparator<Element> {

        /*
         * Comparator for dom4j comment elements. Uses the "creationdate"
         * attribute; comments without a date sort first.
         */
        @Override
        public int compare(Element o1, Element o2) {
            String date1 = o1.attributeValue("creationdate");
            String date2 = o2.attributeValue("creationdate");

            if (StringUtils.isEmpty(date1) && StringUtils.isEmpty(date2)) {
                return 0;
            }
            if (StringUtils.isEmpty(date1)) {
                return -1;
            }
            if (StringUtils.isEmpty(date2)) {
                return 1;
            }
            return date1.compareTo(date2);
        }
    }

}
