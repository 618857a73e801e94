/*
 * Re-encodes a TMX file into a chosen IANA encoding by streaming it through dom4j's SAXReader and
 * writing a copy named base-encoding.ext beside it. The root handler records the TMX version. The
 * header handler builds a TmxHeader and only then opens the output through startFile, which needs
 * both the version and the header. Each tu handler serializes its unit with writeEntry and
 * detaches it, so the parsed document does not grow with the file. closeFile writes the closing
 * tags and turns any write failure into an IOException.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;

public class TmxToCodeset {
	/**
	 * Filled from the root element's version attribute when parsing starts; startFile reads it for
	 * the declaration and the tmx tag.
	 */
	private String m_tmxVersion = "";
	/**
	 * Set when the header element ends; its usesXmlLang result is passed to every Tu rendering.
	 */
	private TmxHeader m_tmxHeader;
	/**
	 * Null until the header has been parsed; the catch in process checks for that before closing.
	 */
	private PrintWriter m_writer;

	/**
	 * The IANA name goes into the XML declaration and the output filename; the derived Java name
	 * is the charset the writer actually encodes with.
	 */
	private String ianaEncoding;
	private String javaEncoding;

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns 0 on success, 1 when the input file does not exist, and -1 for usage errors and for
	 * any failure during conversion.
	 */
	public static int main2(String[] argv) {
		String encoding = "utf-8";

		Arguments getopt = new Arguments();
		getopt.setUsage(new String[] { "Usage: TmxToCodeset [-e encoding] file.tmx",
				"",
				"Converts a TMX file to the given encoding (default UTF-8).",
				"The output file is named FILE-<encoding>.tmx.", "",
				"Options:",
				"\t-e encoding: IANA name of desired encoding (utf-8, utf-16le, utf-16be, windows-1252).",
				"\t   See http://www.iana.org/assignments/character-sets for the full list.",
				"\t-h: show this help.", "" });
		getopt.parseArgumentTokens(argv, new char[] { 'c', 'e' });

		int c;
		while ((c = getopt.getArguments()) != -1) {
			switch (c) {
			case 'e':
				encoding = getopt.getStringParameter();
				// CodesetMapper returns null for names it cannot map, so an unknown encoding is
				// rejected here before the constructor could store a null Java charset.
				if (CodesetMapper.getJavaEncoding(encoding) == null) {
					System.err.println("Invalid IANA encoding `" + encoding + "'\n");
					getopt.printUsage();
					return -1;
				}
				break;
			// The -c option is accepted and has no effect.
			case 'c':
				break;
			case 'h':
			default:
				if (c != 'h') {
					System.err.println("Unrecognized option -" + (char) c + ".\n");
				}
				getopt.printUsage();
				return -1;
			}
		}

		List<String> fileNames = getopt.getAllFiles();

		// Exactly one input file is allowed.
		if (fileNames.size() == 0) {
			System.err.println("No filename specified.\n");
			getopt.printUsage();
			return -1;
		} else if (fileNames.size() > 1) {
			System.err.println("More than one filename specified.\n");
			getopt.printUsage();
			return -1;
		}
		String fileName = fileNames.get(0);

		File f = new File(fileName);

		if (!f.exists()) {
			System.err.println("File `" + fileName + "' does not exist.\n");
			getopt.printUsage();
			return 1;
		}

		// here we actually do the processing
		try {
			TmxToCodeset converter = new TmxToCodeset(encoding);
			converter.process(fileName);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return -1;
		}

		return 0;
	}

	public TmxToCodeset(String ianaEncoding) {
		this.ianaEncoding = ianaEncoding;
		javaEncoding = CodesetMapper.getJavaEncoding(ianaEncoding);
	}

	/**
	 * Returns everything before the last dot, so "memo.tmx" gives "memo". A name without a dot
	 * makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
	 */
	public String getBaseName(String p_name) {
		return p_name.substring(0, p_name.lastIndexOf("."));
	}

	/**
	 * With no dot, lastIndexOf gives -1 and the whole name is returned.
	 */
	public String getExtension(String p_name) {
		return p_name.substring(p_name.lastIndexOf(".") + 1);
	}

	public void log(String p_message) {
		System.err.println(p_message);
	}

	/**
	 * For example, base "memo", extension "tmx" and encoding "utf-16le" give "memo-utf-16le.tmx".
	 */
	public String getNewFilename(String p_base, String p_extension) {
		return p_base + "-" + getIanaEncoding() + "." + p_extension;
	}

	/**
	 * Start a new file with the given name.
	 */
	public void startFile(String filename) throws IOException {
		// OutputStreamWriter encodes with the Java charset name and throws
		// UnsupportedEncodingException, an IOException, if that name is unknown.
		m_writer = new PrintWriter(new OutputStreamWriter(
				new BufferedOutputStream(new FileOutputStream(filename)),
				getJavaEncoding()));

		// write the header XML to dump file
		m_writer.println("<?xml version=\"1.0\" encoding=\"" + getIanaEncoding() + "\" ?>");
		// A throwaway header carrying only the version supplies the TMX doctype line; the parsed
		// header is written separately below.
		TmxHeader temp = new TmxHeader();
		temp.setTmxVersion(m_tmxVersion);
		m_writer.println(temp.getTmxDeclaration());
		m_writer.println("<tmx version=\"" + m_tmxVersion + "\">");
		m_writer.println(m_tmxHeader.getHeaderXml());
		m_writer.println("<body>");
	}

	public void closeFile() throws IOException {
		m_writer.println("</body>");
		m_writer.println("</tmx>");
		// PrintWriter swallows IOExceptions, so checkError after close is the only place a failed
		// write or flush shows up.
		m_writer.close();
		if (m_writer.checkError()) {
			throw new IOException("Error writing output file");
		}
	}

	public void writeEntry(String p_message) {
		m_writer.println(p_message);
	}

	/**
	 * Process a file (whose filename is assumed to end with ".tmx")
	 *
	 * @param url
	 *            path of the document
	 */
	public void process(String url) throws Exception {
		// The output name is fixed before parsing so the header handler can open it.
		final String baseName = getBaseName(url);
		final String extension = getExtension(url);
		final String filename = getNewFilename(baseName, extension);

		SAXReader reader = new SAXReader();
		reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
		reader.setEntityResolver(new TmxDtdResolver());
		reader.setValidation(false);
		reader.setErrorHandler(new MyErrorHandler());
		// Whitespace-only text is kept in the parsed elements handed to TmxHeader and Tu.
		reader.setStripWhitespaceText(false);

		log("Converting file `" + url + "' to " + getIanaEncoding());

		// register for incoming events
		reader.addHandler("/tmx", new ElementHandler() {
			@Override
			public void onStart(ElementPath path) {
				Element element = path.getCurrent();
				// Runs when the root starts, before the header and body handlers, so the version
				// is known when startFile runs.
				m_tmxVersion = element.attributeValue("version");
			}

			@Override
			public void onEnd(ElementPath path) {
			}
		});
		reader.addHandler("/tmx/header", new ElementHandler() {
			@Override
			public void onStart(ElementPath path) {
			}

			@Override
			public void onEnd(ElementPath path) {
				Element element = path.getCurrent();

				// At onEnd the whole header subtree is available.
				m_tmxHeader = new TmxHeader(element);
				m_tmxHeader.setTmxVersion(m_tmxVersion);

				try {
					startFile(filename);
				} catch (IOException ex) {
					log(ex.toString());
					// ElementHandler methods cannot throw checked exceptions, so the failure is
					// wrapped to abort the parse and reach the catch in process.
					throw new RuntimeException(ex);
				}

				// Detaching frees the subtree from the document under construction; the tu handler
				// does the same for each unit.
				element.detach();
				element = null;
			}
		});
		reader.addHandler("/tmx/body/tu", new ElementHandler() {
			@Override
			public void onStart(ElementPath path) {
			}

			@Override
			public void onEnd(ElementPath path) {
				Element element = path.getCurrent();

				Tu tu = new Tu(element);
				// Depends on the header handler having set m_tmxHeader and opened the writer
				// before the first tu ends.
				writeEntry(tu.getXml(m_tmxHeader.usesXmlLang()));

				element.detach();
				element = null;
			}
		});

		try {
			reader.read(new File(url));
		} catch (Exception ex) {
			// On a parse failure the partial output is closed without closing tags, and the
			// exception is rethrown.
			if (m_writer != null) {
				m_writer.close();
			}
			throw ex;
		}

		// close the underlying target file
		closeFile();
		log("Converted file = `" + filename + "'");
	}

	public String getIanaEncoding() {
		return ianaEncoding;
	}

	public void setIanaEncoding(String ianaEncoding) {
		this.ianaEncoding = ianaEncoding;
	}

	public String getJavaEncoding() {
		return javaEncoding;
	}

	public void setJavaEncoding(String javaEncoding) {
		this.javaEncoding = javaEncoding;
	}
}
