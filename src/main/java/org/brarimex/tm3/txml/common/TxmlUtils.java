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

/**
 * Static helpers for TXML segment elements. They read and change the segment's live content list.
 */
public class TxmlUtils {
    private static final CommentByDateComparator commentByDateComparator = new CommentByDateComparator();

    /**
     * Only a ws before the source element counts as leading. The scan stops with null once source
     * is reached, and also returns null when neither element is present.
     */
    public static Element getLeadingSpaceElement(Element segment) {
        List<Node> content = getContent(segment);

        for (int i = 0, max = content.size(); i < max; i++) {
            Node node = content.get(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("ws".equals(node.getName())) {
                    return (Element) node;
                } else if ("source".equals(node.getName())) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the <code>ws</code> element found after the source segment element in the
     * content list, or <code>null</code> if no <code>ws</code> element follows the segment.
     *
     * @param segment
     *            the segment element
     * @return the <code>ws</code> element found after the source segment element in the
     *         content list, or <code>null</code> if no <code>ws</code> element follows the segment
     */
    public static Element getTrailingSpaceElement(Element segment) {
        // Set once the source element has been passed. Any ws seen before it is ignored.
        Node source = null;
        List<Node> content = getContent(segment);

        for (int i = 0, max = content.size(); i < max; i++) {
            Node node = content.get(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("ws".equals(node.getName()) && (source != null)) {
                    return (Element) node;
                } else if ("source".equals(node.getName())) {
                    source = node;
                }
            }
        }
        return null;
    }

    /**
     * Gets the leading ws element if there already is one, or creates one if not.
     */
    public static Element getOrCreateLeadingSpaceElement(Element segment) {
        List<Node> content = getContent(segment);

        for (int i = 0, max = content.size(); i < max; i++) {
            Node node = content.get(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("ws".equals(node.getName())) {
                    return (Element) node;
                } else if ("source".equals(node.getName())) {
                    Element result = DocumentFactory.getInstance().createElement("ws");

                    // Inserting at i puts the new ws directly before source in the live content
                    // list. The method returns at once because max no longer matches the list
                    // size.
                    content.add(i, result);
                    return result;
                }
            }
        }
        // A segment with no leading ws and no source element cannot be given a leading ws.
        throw new RuntimeException("Segment without source: " + segment.asXML());
    }

    /**
     * Returns dom4j's live content list, so the insertion above changes the segment itself.
     */
    private static List<Node> getContent(Element segment) {
        return segment.content();
    }

    /**
     * Moves direct comment children into a single comments element, appended to the segment when
     * missing. A legacy note attribute becomes a comment with creationid "unknown", the current
     * UTC time and type "text". A second call changes nothing.
     */
    public static void fixSegmentComments(Element segment) {
        Element comments = segment.element("comments");

        // collect 'comment' elements into 'comments' element
        List<Element> floatingComments = segment.elements("comment");

        if (floatingComments.size() > 0) {
            if (comments == null) {
                comments = segment.addElement("comments");
            }

            for (Element comment : floatingComments) {
                comments.add(comment.detach());
            }
        }

        // in case the note attribute is still used, create a 'comment'
        // element with text from the note attribute
        if (segment.attribute("note") != null) {
            if (comments == null) {
                comments = segment.addElement("comments");
            }

            Element comment = comments.addElement("comment");
            comment.setText(segment.attributeValue("note"));
            comment.addAttribute("creationid", "unknown");
            comment.addAttribute("creationdate",
                    UTC.valueOfNoSeparators(new Date()));
            comment.addAttribute("type",
                    "text");

            // finally remove the old note attribute
            segment.remove(segment.attribute("note"));
        }
    }

    /**
     * Returns the last comment in the segment's comments element, or <code>null</code> if the
     * segment has no comment.
     * <p>
     * Note that this method might fix comments that aren't in the 'comments' element.
     * </p>
     *
     * @see #fixSegmentComments(Element)
     */
    public static Element getLastComment(Element segment) {
        // after this, all comments are in the 'comments' element
        fixSegmentComments(segment);

        Element lastComment = null;
        Element comments = segment.element("comments");

        if (comments != null) {
            ArrayList<Element> commentList = new ArrayList<Element>(
                    comments.elements("comment"));
            if (commentList.size() > 0) {
                // Sorts a copy, so document order is untouched. The sort is stable, so among equal
                // dates the later comment in document order is returned.
                Collections.sort(commentList, commentByDateComparator);
                lastComment = commentList.get(commentList.size() - 1);
            }
        }
        return lastComment;
    }

    public static class CommentByDateComparator implements Comparator<Element> {

        @Override
        public int compare(Element o1, Element o2) {
            String date1 = o1.attributeValue("creationdate");
            String date2 = o2.attributeValue("creationdate");

            // Missing or empty dates sort first. Other dates compare as plain strings, which is
            // chronological only when all share one fixed-width format.
            if (StringUtils.isEmpty(date1)) {
                return StringUtils.isEmpty(date2) ? 0 : -1;
            } else if (StringUtils.isEmpty(date2)) {
                return 1;
            } else {
                return date1.compareTo(date2);
            }
        }
    }
}
