/*
 * Turns a TTX file back into a plain document holding either its source or its target text.
 * Parsing with dom4j fills m_header from the front matter. Under Body/Raw, every element except
 * Tu, Tuv, Raw and ut is then unwrapped into its parent, and text directly inside Tuv is
 * entity-encoded for xml or html data. Each Tu is replaced by the content of its first or second
 * Tuv. The remaining text is concatenated in document order and written in the chosen encoding. An
 * instance keeps the header, writer and output name per call, so the order is parse, open, write,
 * close.
 */
package org.brarimex.tm3.ttx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.ttx.common.TtxConstants;
import org.brarimex.tm3.ttx.common.TtxHeader;

public class TtxClean
{
	public static final String s_TOOLNAME = "TDC TtxClean";

	public static final String s_TOOLVERSION = "1.0";

	private Log m_logger = LogFactory.getLog(org.brarimex.tm3.ttx.utils.TtxClean.class);

	/**
	 * True keeps the second Tuv of each Tu (target); false keeps the first (source).
	 */
	private boolean m_cleanTarget = true;

	private boolean m_verbose = false;

	/**
	 * Set when the FrontMatter end tag is parsed; encoding and datatype lookups read it and need a
	 * parsed document.
	 */
	private TtxHeader m_header;

	private String m_filename;

	private PrintWriter m_writer;

	public static void main(String[] argv)
	{
		System.exit(main2(argv));
	}

	/**
	 * Returns -1 on usage errors, 1 on any Throwable and 0 on success. An exception from one file
	 * ends the run, so later files are not converted.
	 */
	public static int main2(String[] argv)
	{

		boolean cleanTarget = true;

		boolean verbose = false;

		String encoding = null;

		try
		{
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] { "Usage: TtxClean [-e encoding] [-s] [-v] file.ttx [file.ttx ...]", "",
					"Cleans Trados TTX files. If -s is specified, the original source is restored.", "", "Options:",
					"\t-s: clean to source in the original encoding as specified in TTX header",
					"\t-e encoding: write the file in the specified encoding", "\t-v: verbose mode",
					"\t-h: show this help.", ""});
			// Option 'e' takes a parameter; the other letters are flags.
			getopt.parseArgumentTokens(argv, new char[] { 'e' });
			int c;
			while ((c = getopt.getArguments()) != -1)
			{
				switch (c)
				{
					case 'e':
						encoding = getopt.getStringParameter();
						break;

					case 's':
						cleanTarget = false;
						break;

					case 'v':
						verbose = true;
						break;

					// 'h' shares the default branch; only unknown letters also print an error
					// before the usage text.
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
				System.err.println("No files specified.\n");
				getopt.printUsage();
				return -1;
			}
			// The expanded list, keeping only ttx files, is checked again because it can be empty
			// even when names were given.
			fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "ttx" });

			if (fileNames.size() == 0)
			{
				System.err.println("No files specified.\n");
				getopt.printUsage();
				return -1;
			}
			System.err.println("Converting " + fileNames.size() + " file" +
					(fileNames.size() == 1 ? "" : "s") + ".");

			// One cleaner serves every file; each cleanTtx call overwrites its header, writer and
			// output name.
			TtxClean cleaner = new TtxClean();
			cleaner.setCleanTarget(cleanTarget);
			cleaner.setVerbose(verbose);

			int max = fileNames.size();
			for (int i = 0; i < max; i++)
			{
				cleaner.cleanTtx(fileNames.get(i), encoding);
			}
			return 0;
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			return 1;
		}
	}

	private void debug(String p_message)
	{
		if (m_logger != null)
		{
			if (m_logger.isDebugEnabled())
			{
				m_logger.debug(p_message);
			}
		}
		else
		{
			System.err.println(p_message);
		}
	}

	private void info(String p_message)
	{
		if (m_logger != null)
		{
			m_logger.info(p_message);
		}
		else
		{
			System.err.println(p_message);
		}
	}

	private String getBaseName(String p_name)
	{
		// The name must contain a dot, or substring throws; "a/doc.html.ttx" gives "a/doc.html".
		return p_name.substring(0, p_name.lastIndexOf("."));
	}

	/**
	 * The argument wins over the header's original encoding, and UTF-8 is used when both are
	 * blank. Example: argument null and header encoding "" give "UTF-8".
	 */
	private String getEncoding(String desiredEncoding)
	{
		String encoding = m_header.getOriginalEncoding();
		if (StringUtils.isNotBlank(desiredEncoding))
		{
			encoding = desiredEncoding;
		}
		// if no encoding, default to UTF-8
		if (StringUtils.isBlank(encoding))
		{
			encoding = "UTF-8";
		}
		return encoding;
	}

	/**
	 * With a stream, output goes there; otherwise it goes to the input path minus its last
	 * extension, recorded in m_filename. The encoding name is mapped to a Java charset name by
	 * CodesetMapper.
	 */
	private void startOutputFile(OutputStream stream, String p_url, String p_encoding)
			throws IOException
	{
		debug("Using encoding " + p_encoding);
		if (stream != null)
		{
			m_writer = new PrintWriter(
					new OutputStreamWriter(new BufferedOutputStream(stream), CodesetMapper
							.getJavaEncoding(p_encoding)));
		}
		else
		{
			m_filename = getBaseName(p_url);
			FileOutputStream fileStream = new FileOutputStream(m_filename);
			try
			{
				m_writer = new PrintWriter(
						new OutputStreamWriter(new BufferedOutputStream(
								fileStream), CodesetMapper
								.getJavaEncoding(p_encoding)));
			}
			catch (IOException | RuntimeException ex)
			{
				// An unsupported encoding maps to null, which the writer rejects at once.
				fileStream.close();
				throw ex;
			}
		}
	}

	/*
	 * Close current output file
	 */
	private void closeOutputFile() throws IOException
	{
		// PrintWriter swallows IOExceptions, so checkError after close is the only failure signal.
		// Closing also closes the underlying stream, including a caller's stream.
		m_writer.close();
		if (m_writer.checkError())
		{
			throw new IOException("Error writing output file");
		}
	}

	private void writeEntry(String p_message)
	{
		m_writer.print(p_message);

	}

	/*
	 * Returns true if the ttx file is of a sgml format.
	 */
	private boolean isSgmlFormat()
	{
		String datatype = m_header.getDatatype();

		// True only for a datatype of xml or html, case ignored.
		if (!datatype.equalsIgnoreCase("xml") && !datatype.equalsIgnoreCase("html"))
		{
			return false;
		}
		return true;
	}

	/*
	 * XML-encode the Tuv contents.
	 */
	private void fixTuvContent(Element p_body, boolean cleanTarget)
	{
		// "//Tuv" is evaluated from the document root, so it reaches every Tuv in the document.
		// Only text nodes that are direct children of a Tuv are encoded.
		List<Element> tuvs = p_body.selectNodes("//Tuv");
		for (Element tuv : tuvs)
		{
			List<Node> nodes = tuv.content();
			for (Node node : nodes)
			{
				if (node.getNodeType() == Node.TEXT_NODE)
				{
					node.setText(XmlUtils.encodeXmlEntities(node.getText()));
				}
			}
		}
	}

	/**
	 * Depth-first concatenation of text nodes only; other node types are skipped. Example:
	 * <Raw>a<ut>b</ut>c</Raw> gives "abc".
	 */
	private static String getInnerText(Element p_node)
	{
		StringBuffer result = new StringBuffer();
		List<Node> content = p_node.content();
		int max = content.size();
		for (int i = 0; i < max; i++)
		{
			Node node = content.get(i);
			if (node.getNodeType() == Node.TEXT_NODE)
			{
				result.append(node.getText());
			}
			else if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				result.append(getInnerText((Element) node));
			}
		}
		return result.toString();
	}

	/*
	 * Collects, depth first, all elements other than Tu, Tuv, Raw and ut.
	 */
	private void findNonTuElements(ArrayList<Element> p_result, Element p_element)
	{
		int max = p_element.nodeCount();
		for (int i = 0; i < max; i++)
		{
			Node child = p_element.node(i);
			if (child instanceof Element)
			{
				// Children are collected before their parent, so inner elements come ahead of
				// their ancestors in the list.
				findNonTuElements(p_result, (Element) child);
			}
		}

		String name = p_element.getName();
		if (!name.equals("Tu") && !name.equals("Tuv") && !name.equals("Raw") && !name.equals("ut"))
		{
			p_result.add(p_element);
		}
	}

	private void removeNonTuElements(Element p_body)
	{
		ArrayList<Element> elems = new ArrayList<Element>();
		// Repeats until a search finds nothing to unwrap. Raw is excluded from removal, so the
		// passed body is never unwrapped itself.
		while (true)
		{
			elems.clear();
			findNonTuElements(elems, p_body);
			if (elems.size() == 0)
			{
				break;
			}
			for (Element elem : elems)
			{
				removeElement(elem);
			}
		}
	}

	/*
	 * Replaces the element by its own content.
	 */
	private void removeElement(Element p_element)
	{
		Element parent = p_element.getParent();
		// The index is taken before detaching so the content lands at the element's old position.
		// Example: [x, E(y, z), w] becomes [x, y, z, w].
		int index = parent.indexOf(p_element);

		p_element.detach();

		parent.content().addAll(index, p_element.content());
	}

	private void removeTuElementAndReplaceWithTuv(Element p_element, boolean cleanTarget)
	{
		// Tuvs are chosen by position, not by Lang. A Tu needs one Tuv for source and two for
		// target, else get throws.
		List<Element> tuvs = p_element.elements("Tuv");

		Element tuv = tuvs.get(0);
		if (cleanTarget)
		{
			tuv = tuvs.get(1);
		}

		Element parent = p_element.getParent();
		int index = parent.indexOf(p_element);

		p_element.detach();

		// Only the chosen Tuv's children are inserted; the Tu, both Tuv wrappers and the other
		// variant are dropped.
		parent.content().addAll(index, tuv.content());

	}

	private void handleTu(Element p_body, boolean cleanTarget)
	{
		List<Element> tus = p_body.selectNodes("//Tu");
		for (Element tu : tus)
		{
			removeTuElementAndReplaceWithTuv(tu, cleanTarget);
		}
	}

	private void processBody(Element body)
	{
		// Unwrapping runs first so Tuvs hold only text and ut. Encoding must happen before
		// handleTu, because that step removes the Tuv elements.
		removeNonTuElements(body);
		boolean isSgml = isSgmlFormat();
		if (isSgml)
		{
			fixTuvContent(body, m_cleanTarget);
		}
		handleTu(body, m_cleanTarget);
	}

	private void setOldHeader(Element element)
	{
		m_header = new TtxHeader(element);
	}

	private Element cleanTtxDocument(InputStream stream, String fileName) throws Exception
	{

		SAXReader reader = new SAXReader();
		reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
		// External entities and external DTD loading are turned off, so a DOCTYPE reference is not
		// fetched during parsing.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		reader.addHandler("/" + TtxConstants.ROOTELEMENT, new ElementHandler()
		{
			@Override
			public void onStart(ElementPath path)
			{
			}

			@Override
			public void onEnd(ElementPath path)
			{
			}
		});
		reader.addHandler("/" + TtxConstants.ROOTELEMENT + "/" + TtxConstants.FRONTMATTER,
				new ElementHandler()
				{
					@Override
					public void onStart(ElementPath path)
					{
					}

					// The end event fires once the whole FrontMatter subtree is built, so the
					// header is complete before processBody reads it.
					@Override
					public void onEnd(ElementPath path)
					{
						Element element = path.getCurrent();
						setOldHeader(element);
					}
				});
		Document document;
		if (stream != null)
		{
			document = reader.read(stream);
		}
		else
		{
			document = reader.read(new File(fileName));
		}

		// Merges adjacent text nodes.
		document.normalize();

		// Body and Raw must both exist, or element returns null and processBody fails.
		Element body = document.getRootElement().element("Body").element("Raw");

		processBody(body);

		return body;

	}

	/**
	 * Returns the output path derived from fileName.
	 */
	public String cleanTtx(String fileName, String encoding) throws Exception
	{
		if (isVerbose())
		{
			info("Cleaning TTX file to " + (m_cleanTarget ? "target" : "source") + ": `" +
					fileName + "'");
		}

		Element body = cleanTtxDocument(null, fileName);

		startOutputFile(null, fileName, getEncoding(encoding));

		writeEntry(getInnerText(body));

		closeOutputFile();

		if (isVerbose())
		{
			info("Result written to file `" + m_filename + "'.");
		}
		return m_filename;
	}

	/**
	 * Parses from in and writes to out, which closeOutputFile closes.
	 */
	public void cleanTtx(InputStream in, OutputStream out, String encoding) throws Exception
	{
		Element body = cleanTtxDocument(in, null);
		startOutputFile(out, null, getEncoding(encoding));

		writeEntry(getInnerText(body));

		closeOutputFile();

	}

	public boolean isCleanTarget()
	{
		return m_cleanTarget;
	}

	public void setCleanTarget(boolean flag)
	{
		m_cleanTarget = flag;
	}

	public boolean isVerbose()
	{
		return m_verbose;
	}

	public void setVerbose(boolean flag)
	{
		m_verbose = flag;
	}
}
