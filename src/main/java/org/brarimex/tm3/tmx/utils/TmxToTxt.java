/*
 * Extracts the text of one locale from a TMX file into a UTF-8 text file named base-locale.txt,
 * with one line per translation unit that has a tuv in that locale. Parsing streams through dom4j
 * handlers. The root handler records the version. The header handler builds a TmxHeader and opens
 * the output. The tuv handler prunes tuvs of other locales and non-seg children. The tu handler
 * then writes the matching segment's trimmed text. Both counters are reset at the start of
 * process, and a written count of zero produces an error message after the file is closed.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;

public class TmxToTxt {
	/**
	 * Number of entries found in the file.
	 */
	private int m_entryCount = 0;

	/**
	 * Number of entries written.
	 */
	private int m_writtenCount = 0;

	/**
	 * Where to write extracted text to.
	 */
	private PrintWriter m_writer;

	/**
	 * Current TmxHeader object.
	 */
	private TmxHeader m_tmx;

	/**
	 * TMX version taken from the root element.
	 */
	private String m_tmxVersion = "";

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	public static int main2(String[] argv) {
		// Stays null unless -t is given, and is checked for blankness only after the file checks.
		String locale = null;

		Arguments getopt = new Arguments();
		try {
			getopt.setUsage(new String[] { "Usage: TmxToTxt -t locale file.tmx",
					"",
					"Extracts all segments from a TMX file into a TXT file.",
					"The output file is named FILE-<locale>.txt.",
					"To determine locales in the file, use TmxAnalyzer.", "",
					"Options:", "\t-t locale: the target locale to extract",
					"\t-h: show this help.", "" });
			getopt.parseArgumentTokens(argv, new char[] { 'c', 't' });

			int c;
			while ((c = getopt.getArguments()) != -1) {
				switch (c) {
				case 't':
					locale = getopt.getStringParameter();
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
				return -1;
			}

			// StringUtils.isBlank rejects null, empty and whitespace-only values, so a missing -t
			// is caught here.
			if (StringUtils.isBlank(locale)) {
				System.err.println("Locale not set, use -t locale.\n");
				getopt.printUsage();
				return -1;
			}

			TmxToTxt extractor = new TmxToTxt();

			extractor.process(fileName, locale);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * Returns the base name of a file.
	 *
	 * @param p_name
	 *            Filename whose extension is to be removed.
	 */
	private String getBaseName(String p_name) {
		// A name without a dot makes substring throw StringIndexOutOfBoundsException.
		return p_name.substring(0, p_name.lastIndexOf("."));
	}

	private void log(String p_message) {
		System.err.println(p_message);
	}

	/**
	 * Start a new file with a given base name.
	 */
	private void startFile(String p_base, String p_extension, String p_locale)
			throws IOException {
		// create the target file
		String filename = p_base + "-" + p_locale + "." + p_extension;
		// The output is always UTF-8 whatever the source encoding. For example, base "memo",
		// extension "txt" and locale "de-de" give "memo-de-de.txt".
		m_writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
				new FileOutputStream(filename)), "UTF8"));
	}

	public void closeFile() throws IOException {
		m_writer.close();
	}

	public void writeEntry(String p_message) {
		// This count, not m_entryCount, decides whether process reports an empty result.
		m_writtenCount++;
		m_writer.println(p_message);
	}

	/**
	 * Process a file (whose filename is assumed to end with ".tmx")
	 *
	 * @param p_url
	 *            path of the document
	 * @param p_locale
	 *            which locale to dump.
	 */
	public void process(String p_url, String p_locale) throws Exception {
		final String baseName = getBaseName(p_url);
		final String extension = "txt";
		// Lower-casing with Locale.ROOT fixes the filename's case independently of the platform
		// locale; for example, "DE-de" yields "memo-de-de.txt". Matching uses equalsIgnoreCase
		// anyway.
		final String requestedLocale = p_locale.toLowerCase(Locale.ROOT);

		// Reset so a reused extractor does not carry counts over from an earlier file.
		m_entryCount = 0;
		m_writtenCount = 0;

		SAXReader reader = new SAXReader();
		reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
		reader.setEntityResolver(new TmxDtdResolver());
		reader.setValidation(false);

		log("Extracting " + p_locale + " text from " + p_url);

		// register for incoming events
		reader.addHandler("/tmx", new ElementHandler() {
			@Override
			public void onStart(ElementPath path) {
				Element element = path.getCurrent();
				// Captured at the root's start, before the header handler copies it into the
				// TmxHeader.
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

				m_tmx = new TmxHeader(element);
				m_tmx.setTmxVersion(m_tmxVersion);

				try {
					startFile(baseName, "txt", requestedLocale);
				} catch (Exception ex) {
					log(ex.toString());
					// A failure to open the output ends the whole JVM with status 1 instead of
					// returning to main2.
					System.exit(1);
				}
				element.detach();
				element = null;
			}
		});
		reader.addHandler("/tmx/body/tu", new ElementHandler() {
			@Override
			public void onStart(ElementPath path) {
				// Counts every tu, including those with no tuv for the requested locale.
				m_entryCount++;
			}

			@Override
			public void onEnd(ElementPath path) {
				Element element = path.getCurrent();

				@SuppressWarnings("unchecked")
				List<Element> tuvs = element.elements("tuv");
				Element theTuv = null;

				// The tuv handler has already run for each child, so tuvs of other locales are
				// gone and the first remaining match wins.
				for (Element tuv : tuvs) {
					if (requestedLocale.equalsIgnoreCase(tuv.attributeValue("lang"))) {
						theTuv = tuv;
						break;
					}
				}

				if (theTuv != null) {
					// getTextTrim trims and collapses internal whitespace, so a multi-line segment
					// becomes one output line; only the seg's own text nodes are read, not text
					// inside child elements.
					writeEntry(theTuv.element("seg").getTextTrim());
				}

				// Detaching keeps memory bounded to one unit at a time.
				element.detach();
			}
		});
		reader.addHandler("/tmx/body/tu/tuv", new ElementHandler() {
			@Override
			public void onStart(ElementPath path) {
			}

			@Override
			public void onEnd(ElementPath path) {
				Element element = path.getCurrent();

				// A tuv without a lang attribute can never match, so it is dropped at once.
				String loc = element.attributeValue("lang");
				if (loc == null) {
					element.detach();
					return;
				}

				// detach TUVs of other locales; keep only seg children
				if (!loc.equalsIgnoreCase(requestedLocale)) {
					element.detach();
				}
				// Children other than seg are removed, so each kept tuv holds only its segment
				// when the tu handler reads it.
				@SuppressWarnings("unchecked")
				List<Element> els = element.elements();
				int max = els.size();
				for (int i = 0; i < max; i++) {
					Element el = els.get(i);
					if (!el.getName().equals("seg")) {
						el.detach();
					}
				}
			}
		});

		try {
			reader.read(new File(p_url));
		} catch (Exception ex) {
			// close the output file so the text extracted so far is kept
			if (m_writer != null) {
				closeFile();
			}
			throw ex;
		}

		// close the output file
		closeFile();
		// The empty-file message does not change the outcome: process still returns normally and
		// main2 exits 0.
		if (m_writtenCount == 0) {
			log("\n\tERROR: file is empty. No TUs were found for locale " + p_locale + ".");
		}
	}

}
