/*
 * Flattens an XLIFF-style dom4j document into a stream of group and segment markers, each followed
 * by the segment's reduced content, so two documents can be compared line by line. prepareForQA
 * walks the body of every top-level "file" element; processGroup writes a group marker, then that
 * group's trans-units, then recurses into nested groups; processTransUnit writes leading
 * whitespace, a segment marker, the stripped source or target, and trailing whitespace. The
 * segment counter is shared across the recursion, so numbering runs through the whole document.
 * Stripping detaches nodes from the passed document, so the caller's document is altered by the
 * call.
 */
package org.brarimex.tm3.util.qa;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Utility class that writes a simplified TXLIFF view for QA comparison
 */
public class TxlfForQAPreparer
	{
	/**
	 * Every marker starts with this platform separator, so the output's line breaks depend on the
	 * platform; the comparers split on \r\n, \n or \r, which accepts any of them.
	 */
	private static transient String EOL = System.getProperty("line.separator");

	/**
	 * When true, each group, segment, and content before and after stripping is traced to standard
	 * output.
	 */
	private boolean debug = false;

	/**
	 * A 1-based running index across all groups of one document, not reset per group.
	 */
	private int segmentCount;

	/**
	 * Prints specialized TXLIFF to disk
	 */
	public void prepareForQA(Document doc, String outFile, boolean isTarget, boolean isStringMode) throws IOException
		{
		// The file is always written as UTF-8 rather than the platform default, and the finally
		// block closes it even if writing fails, with close errors swallowed.
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
		try
			{
			prepareForQA(doc, out, isTarget, isStringMode);
			} 
		finally
			{
			IOUtils.closeQuietly(out);
			}
		}

	/**
	 * Prints specialized TXLIFF to Writer
	 */
	public void prepareForQA(Document doc, Writer out, boolean isTarget, boolean isStringMode)
			throws IOException
		{
		// Resetting here makes each call number segments from 1, so one preparer used for both
		// source and target gives matching numbers for matching positions.
		segmentCount = 0;
		
		Element xliff = doc.getRootElement();

		// Only direct children of the root named "file" are processed; any other root children are
		// skipped.
		List<Element> docElements = xliff.elements();

		for (int i = 0, max = docElements.size(); i < max; i++)
			{
				Element docElement = docElements.get(i);

				if ("file".equals(docElement.getName()))
					{
					if (debug)
						{
						System.out.println("{file}");
						}

					// <body>
					Element body = docElement.element("body");

					// Process <group>s
					List<Element> groups = (List<Element>) body.elements("group");
					for (Element group : groups)
						{
						processGroup(group, out, isTarget, isStringMode);
						}
					}
			}		
		}

	/**
	 * Depth-first: a group's own trans-units are written before any of its nested groups, so the
	 * output order follows document order only for units directly under each group.
	 */
	private void processGroup(Element group, Writer out, boolean isTarget, boolean isStringMode) throws IOException
		{
		// <group>
		out.write(getGroupId(group));

		if (debug)
			System.out.println(getGroupId(group));

		processTransUnit(group, out, isTarget, isStringMode);

		// Recurse on possible sub-<group>s
		List<Element> groups = (List<Element>) group.elements("group");
		for (Element subGroup : groups)
			processGroup(subGroup, out, isTarget, isStringMode);		
		}

	private void processTransUnit(Element group, Writer out, boolean isTarget, boolean isStringMode)
			throws IOException
		{
		// Only direct trans-unit children are taken here; units inside nested groups are handled
		// by the recursive processGroup call.
		List<Element> transUnits = group.elements("trans-unit");

		for (Element transUnit : transUnits)
			{
			// Incremented before the marker is written, so the first segment is numbered 1.
			this.segmentCount++;
			
			// <ws> -- leading
			Element e = this.getLeadingSpaceElement(transUnit);
			// In string mode only the whitespace text is written; in XML mode the serialized
			// element is written with every "gs4tr:" prefix removed so namespace prefixes don't
			// cause mismatches.
			if (e != null)
				out.write(isStringMode ? e.getStringValue() : XmlUtils.asXmlNoNamespace(e).replaceAll("gs4tr:", "")); // strips namespace for comparison

			// <source>
			String content = "";

			Element srctrg;
			// A missing target or source leaves content empty, but the segment marker is still
			// written, so absent and empty segments look the same.
			if (isTarget)
				srctrg = transUnit.element("target");
			else
				srctrg = transUnit.element("source");
			
			if (debug)
				System.out.println(getGroupId(transUnit));

			if (debug)
				System.out.println(" SourceBefore as XML=" + ((srctrg != null) ? XmlUtils.getInnerXml(srctrg) : ""));

			if (srctrg != null)
				{
				// removeText strips the element in place, so the debug trace after this point
				// shows the reduced form.
				content = isStringMode ? removeText(srctrg).getStringValue() : 
					XmlUtils.getInnerXmlNoNamespace(removeText(srctrg)).replaceAll(" gs4tr:fake=\"true\"", ""); // strips the "fake" attribute for comparison
				}

			// The marker comes after the leading whitespace, so that whitespace ends the previous
			// line; e.g. the seventh segment with id "tu5" writes EOL + "{tu5 | 7}".
			out.write(getSegmentId(transUnit, this.segmentCount));
			
			out.write(content);

			if (debug)
				System.out.println(" SourceAfter asXML=" + ((srctrg != null) ? XmlUtils.getInnerXml(srctrg) : ""));

			if (debug)
				System.out.println("Output as " + (isStringMode ? "StringValue" : "asXML") + "=" + content);

			// <ws> -- after
			e = this.getTrailingSpaceElement(transUnit);
			if (e != null)
				out.write(isStringMode ? e.getStringValue() : XmlUtils.asXmlNoNamespace(e).replaceAll("gs4tr:", "")); // strips namespace for comparison
			}
		}

	/**
	 * Removes text - leaving only markup tags
	 */
	private Element removeText(Element elem)
		{
		// content() is the element's live node list, and iterating from the end keeps the indices
		// of unvisited nodes valid while nodes are detached.
		List<Node> contents = elem.content();

		for (int i = contents.size() - 1; i >= 0; --i)
			{
			Node node = contents.get(i);
			// Direct child elements are kept but emptied of their nested elements and processing
			// instructions, so their own text survives; every other direct node, such as text or
			// comments, is removed.
			if (node.getNodeType() == Node.ELEMENT_NODE)
				removeSubs((Element) node);
			else
				node.detach();
			}
		return elem;
		}

	/**
	 * Removes child elements and processing instructions
	 * @param in -Element containing subtags
	 * @return - element with subtags removed
	 */
	private Element removeSubs(Element in) 
		{
		List<Node> contents = in.content();
		
		for (int i = contents.size() - 1; i >= 0; --i)
			{
			Node node = contents.get(i);
			if ((node.getNodeType() == Node.ELEMENT_NODE) ||
					(node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE))
				node.detach();
			}
		return (in);	
		}
	
	
	/**
	 * Gets group ID
	 */
	private String getGroupId(Element group)
		{
		String id = group.attributeValue("id");
		// A missing or empty id becomes "???"; e.g. id "g1" gives EOL + "{g1}".
		if (StringUtils.isEmpty(id))
			id = "???";

		return EOL + "{" + id + "}";
		}
	
	/**
	 * Gets segment ID
	 */
	private String getSegmentId(Element group, int index)
		{
		String id = group.attributeValue("id");
		if (StringUtils.isEmpty(id))
			id = "???" ;
		
		return EOL + "{" + id + " | " + index + "}";	
		}

	/**
	 * Get leading space element (ws)
	 */
	private Element getLeadingSpaceElement(Element transUnit)
		{
		// Returns the first ws child with pos="before"; any later matches are ignored.
		List<Element> ws = transUnit.elements("ws");

		for (int i = 0, max = ws.size(); i < max; i++)
			{
			Element e = ws.get(i);
			if ("before".equals(e.attributeValue("pos")))
				return e;
			}
		return null;
		}

	/**
	 * Get trailing space element (ws)
	 */
	private Element getTrailingSpaceElement(Element transUnit)
			{
			// Same search as the leading case, matching pos="after".
			List<Element> ws = transUnit.elements("ws");

			for (int i = 0, max = ws.size(); i < max; i++)
				{
				Element e = ws.get(i);
				if ("after".equals(e.attributeValue("pos")))
					return e;
				}
			return null;
			}
	}
