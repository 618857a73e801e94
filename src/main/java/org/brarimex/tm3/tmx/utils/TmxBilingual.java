/*
 * Converts a multilingual TMX into a bilingual one holding only the source locale and one target
 * locale, either from the command line or from a split run through `SplitInfo`. It streams the
 * input with a dom4j SAX reader, using path handlers for the root, the header, each TU and each
 * TUV. The header handler opens the output file and writes the prologue. The TUV handler drops
 * TUVs of other languages and notes whether the source language was seen. The TU handler then
 * writes the reduced entry, splitting it when needed. Counters shared with the handlers drive the
 * final checks that report an empty or all-mismatched result as an error.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.tmx.convertprocessor.SdlConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Program to convert a multilingual TMX to a bilingual TMX for a given
 * target locale.
 *
 */
public class TmxBilingual {

	static Logger logger = LoggerFactory.getLogger(SdlConverter.class);

	/**
	 * Number of TUs seen and number of TUs written in the current `process` call; both are reset
	 * at its start.
	 */
	private int m_entryCount = 0;
	private int m_writtenCount = 0;
	// holds the number of TUs with a mismatch between
	// m_tmxHeader.getSourceLang() and TU-specific srclang attributes
	// used to error if ALL entries declare a source lang not in the header
	private int m_srcLangMisMatchCount = 0; 

	private PrintWriter m_writer;
	private TmxHeader m_tmxHeader;
	private String m_tmxVersion = "";
	private String m_outputFilename = null;
	private SplitInfo m_splitInfo = null;

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	public static int main2(String[] argv) {
		TmxBilingual bilingualSplitter = new TmxBilingual();
		String locale = null;
		String fileName = null;
		Arguments getopt = new Arguments();
		int errCode = 0;
		int c;

		try {
			getopt.setUsage(new String[] { "Usage: TmxBilingual -t targetlocale file.tmx",
					"",
					"Creates a bilingual TMX file from a multilingual TMX file.",
					"",
					"The output file is named file-<targetlocale>.tmx.",
					"The source locale is the one specified in the TMX header.",
					"To determine target locales, use TmxAnalyzer.",
					"",
					"Options:",
					"\t-t locale: the locale to write out",
					"\t-h: show this help.",
					"" });
			// `h` is not in the list of option letters, so it reaches the `h`/default case, which
			// prints the usage without the "Unrecognized option" line.
			getopt.parseArgumentTokens(argv, new char[] { 'c', 't' });
			while ((c = getopt.getArguments()) != -1) {

				switch (c) {
				case 'c':
					break;

				case 't':
					locale = getopt.getStringParameter();
					break;

				case 'h':
				default:
					if (c != 'h')
					System.err.println("Unrecognized option -" + (char) c + ".\n");
					getopt.printUsage();
					return -1;
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			if (fileNames.size() == 0) {
				System.err.println("No filename specified.\n");
				getopt.printUsage();
				return -1;
			}

			if (fileNames.size() > 1) {
				System.err.println("More than one filename specified.\n");
				getopt.printUsage();
				return -1;
			}

			fileName = fileNames.get(0);

			if (!(new File(fileName)).exists()) {
				System.err.println("File `" + fileName + "' does not exist.\n");
				getopt.printUsage();
				return -1;
			}

			if (StringUtils.isBlank(locale)) {
				System.err.println("Locale not set, use -t locale.\n");
				getopt.printUsage();
				return -1;
			}

			// Input and output names are the same path, so the result goes next to the input:
			// "mem.tmx" with `-t de` becomes "mem-de.tmx".
			if (bilingualSplitter.process(fileName, fileName, locale)) {
				errCode = -1;
			}
		} catch (Throwable ex) {
			bilingualSplitter.logCriticalErr(ExceptionUtils.getMessage(ex));
			errCode = -1;
		}
		return errCode;
	}

	public String getOutputFilename() {
		return m_outputFilename;
	}

	/**
	 * The name must contain a dot; for "a/b.tmx" this gives "a/b", and `getExtension` gives "tmx".
	 */
	public String getBaseName(String p_name) {
		return p_name.substring(0, p_name.lastIndexOf("."));
	}

	public String getExtension(String p_name) {
		return p_name.substring(p_name.lastIndexOf(".") + 1);
	}

	/**
	 * With no split info, messages go to standard output; otherwise they go to the split log.
	 */
	public void log(String p_message) {
		if (m_splitInfo == null) {
			System.out.println(p_message);
		} else {
			m_splitInfo.logSplitMsg(p_message);
		}
	}

	public void logCriticalErr(String p_message) {
		// A null message with no split info prints nothing.
		if (m_splitInfo == null && p_message != null) {
			System.out.println(p_message);
		} else if (m_splitInfo != null) {
			m_splitInfo.logSplitMsgCritical(p_message, null);
		}
	}

	/**
	 * Called once from the header handler; it writes the XML declaration, the TMX declaration from
	 * the header, the root element with the version captured from `/tmx`, the header, and the
	 * opening body tag.
	 */
	public void startFile(String p_base, String p_extension,
			String p_sourceLocale, String p_targetLocale) {
		try {
			m_outputFilename = p_base + "-" + p_targetLocale + "."
					+ p_extension;

			final String msg = "\tMaking bilingual document `" + m_outputFilename
					+ "'   (target=" + p_targetLocale + ")";
			log(msg);
			if (m_splitInfo != null && logger.isDebugEnabled()) {
				logger.debug(msg);
			}
			m_writer = new PrintWriter(
					new OutputStreamWriter(new BufferedOutputStream(
							new FileOutputStream(m_outputFilename)), "UTF8"));

			m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			m_writer.println(m_tmxHeader.getTmxDeclaration());
			m_writer.println("<tmx version=\"" + m_tmxVersion + "\">");

			// use the srclang of the TMX entry for the new TMX that is being
			// created
			m_tmxHeader.setSourceLang(p_sourceLocale);

			m_writer.println(m_tmxHeader.getHeaderXml());
			m_writer.println("<body>");

		} catch (Throwable ex) {
			// A null writer makes `closeFile` and `writeEntry` skip all output; the thrown error
			// ends parsing and is handled by the caller's catch block.
			m_writer = null;
			StringBuffer sb = new StringBuffer(
					"\tError: Could not open the output file ");
			sb.append(m_outputFilename);
			if (ex.getMessage() != null) {
				sb.append("\n\t");
				sb.append(ex.getMessage());				
			}
			logCriticalErr(sb.toString());
			if (m_splitInfo != null) {
				logger.error(sb.toString());
			}
			throw new FatalProcessingError(ex);
		}
	}

	/**
	 * Writes the closing tags only if the file was opened; it is called from a finally block, so a
	 * file that was started is closed even after a parse error.
	 */
	public void closeFile() {
		if (m_writer != null) {
			m_writer.println("</body>");
			m_writer.println("</tmx>");
			m_writer.close();
		}
	}

	/**
	 * Writes out a new TU with only 2 TUVs (source and target) for a
	 * multilingual TU.
	 */
	public void writeEntry(String p_sourceLocale, Element p_tuElement) {

		// By the time this runs during parsing, the TUV handler has already detached TUVs of other
		// languages, so the Tu sees only source-locale and target-locale TUVs.
		Tu origTu = new Tu(p_tuElement);
		Tu newTu;
		ArrayList<Tuv> trgTuvs;
		int i;


		trgTuvs = getTrgTuvs(p_sourceLocale, origTu);

		if (m_writer != null) {
			// More than two TUVs gives one output TU per target TUV, each paired with the source
			// TUV; e.g. id "42" with two target TUVs writes "42.0" and "42.1" and adds 2 to the
			// written count.
			if (origTu.getTuvs().size() > 2) { // multilingual entry
				for (i = 0; i < trgTuvs.size(); i++) {
					newTu = new Tu(p_tuElement);
					newTu.clearTuvs();
					if (newTu.getId() != null) {
						newTu.setId(newTu.getId() + "."
								+ String.valueOf(i));
					}
					newTu.addTuv(origTu.getTuv(p_sourceLocale));
					newTu.addTuv(trgTuvs.get(i));
					m_writer.println(newTu.getXml(m_tmxHeader.usesXmlLang()));
					m_writtenCount++;
				}
			} else if (origTu.getTuvs().size() == 1) {
				// a TU with a single TUV is not written
			} else { // have bilingual entry
				m_writer.println(origTu.getXml(m_tmxHeader.usesXmlLang()));
				m_writtenCount++;
			}

		}
	}

	/**
	 * Returns the srclang TUV of a TU, or null if there is none.
	 */
	private Tuv copySrcTuv(String p_sourceLocale, Tu p_tu) {

		// Copies the TUV list and returns the first non-null TUV whose language equals the source
		// locale, ignoring case.
		String lang;

		if (p_tu != null) {
			ArrayList<Tuv> tempTuvs = new ArrayList<Tuv>(p_tu.getTuvs());
			for (int i = 0; i < tempTuvs.size(); i++) {
				if (tempTuvs.get(i) != null) {
					lang = tempTuvs.get(i).getLanguage();
					if (lang.equalsIgnoreCase(p_sourceLocale)) {
						return tempTuvs.get(i);
					}
				}
			}
		}

		return null;

	}

	/**
	 * Returns the non-srclang TUVs of a TU.
	 */
	private ArrayList<Tuv> getTrgTuvs(String p_sourceLocale, Tu p_tu) {
		// Collects every non-null TUV whose language differs from the source locale, ignoring
		// case, in document order.
		ArrayList<Tuv> resultTuvs = new ArrayList<Tuv>();

		String lang;

		if (p_tu != null) {
			ArrayList<Tuv> tuvs = p_tu.getTuvs();
			for (int i = 0; i < tuvs.size(); i++) {
				if (tuvs.get(i) != null) {
					lang = tuvs.get(i).getLanguage();
					if (!lang.equalsIgnoreCase(p_sourceLocale)) {
						resultTuvs.add(tuvs.get(i));
					}
				}
			}
		}

		return resultTuvs;

	}

	public boolean process(SplitInfo p_splitInfo, String p_targetLocale) {
		boolean result = false;
		m_splitInfo = p_splitInfo;
		String parent = m_splitInfo.getCurOutputDirName();

		// Creates <output dir>/<target>; the written file is named from this path's base and
		// extension, e.g. mem.tmx with target "DE" becomes .../DE/mem-de.tmx, because the suffix
		// is lowercased.
		File to = new File(parent + File.separator + p_targetLocale);

		to.mkdirs();

		to = new File(parent + File.separator + p_targetLocale + File.separator
				+ m_splitInfo.getTMXInputFileAsFile().getName());
		to.deleteOnExit();

		result = process(m_splitInfo.getTMXInputWorkFile(), to.getPath(),
				p_targetLocale);

		return result;
	}

	public boolean process(String p_urlIn, String p_urlOut,
			String p_targetLocale) {

		String baseName = getBaseName(p_urlOut);
		String extension = getExtension(p_urlOut);
		// Lowercased so the file-name suffix is stable; TUV matching ignores case anyway.
		final String targetLocale = p_targetLocale.toLowerCase(Locale.ROOT);

		// Handlers in anonymous classes can only capture final locals, so these holders carry
		// mutable per-parse state between them.
		final StringHolder sourceLocale = new StringHolder("");
		final BooleanHolder haveWarnedDeclaredSrcMismatch = new BooleanHolder(false);
		final BooleanHolder foundSrcLangInTu = new BooleanHolder(false);
		boolean result = false;

		m_entryCount = 0;
		m_writtenCount = 0;
		m_srcLangMisMatchCount = 0;

		try {
			// Setup Sax parser to parse the TMX
			SAXReader reader = new SAXReader();
			reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
			reader.setEntityResolver(new TmxDtdResolver());
			reader.setValidation(false);

			MyErrorHandler myErrHandler = new MyErrorHandler();
			reader.setErrorHandler(myErrHandler);

			// Fires before the header handler, so `m_tmxVersion` is set by the time `startFile`
			// writes the root element.
			reader.addHandler("/tmx", new ElementHandler() {

				public void onStart(ElementPath path) {
					Element element = path.getCurrent();
					m_tmxVersion = element.attributeValue("version");
				}

				public void onEnd(ElementPath path) {
				}

			});

			// Re-generate this headerpart of the TMX
			reader.addHandler("/tmx/header", new ElementHandler() {

				public void onStart(ElementPath path) {
				}

				public void onEnd(ElementPath path) {
					Element element = path.getCurrent();
					m_tmxHeader = new TmxHeader(element);
					m_tmxHeader.setTmxVersion(m_tmxVersion);
					// Split runs use the declared source from the split properties rather than the
					// header's srclang.
					if (m_splitInfo != null) {
						// get the declared source from the split.properties
						sourceLocale.setString(m_splitInfo.getDeclaredSource());
					} else {
						// header in TMX specifies source
						sourceLocale.setString(element.attributeValue("srclang"));
					}
					startFile(baseName, extension, sourceLocale.getString(), targetLocale);
					// Detaching handled elements keeps the parsed tree from growing, so large
					// files can be streamed.
					element.detach();
					element = null;
				}

			});

			// Process each trans-unit.
			reader.addHandler("/tmx/body/tu", new ElementHandler() {

				public void onStart(ElementPath path) {

					// Resets per TU; the TUV handler sets it once any TUV matches this TU's
					// source.
					foundSrcLangInTu.setBoolean(false);

					m_entryCount++;

					Element element = path.getCurrent();
					final String tuSrcLang = element.attributeValue("srclang");

					// A TU-level srclang overrides the source for this TU only; a TU without one
					// falls back to the header value set in `startFile`.
					if (StringUtils.isNotEmpty(tuSrcLang)) {
						sourceLocale.setString(tuSrcLang);
						if (!tuSrcLang.equalsIgnoreCase(m_tmxHeader.getSourceLang())) {

							m_srcLangMisMatchCount++;
							// The warning is logged only once per `process` call, but every
							// mismatching TU is counted.
							if (!haveWarnedDeclaredSrcMismatch.getBoolean()) {
								final String msg = "The header-declared source does not equal TU-declared source in "
										+ "at least one case. \n" +
										"\t         Some (or all) TUVs for an assumed target may get dropped"
										+ " in bilingual conversion.";
								log("\n\tWarning: " + msg);
								if (m_splitInfo != null && logger.isDebugEnabled()) {
									logger.debug(msg);
								}
							}
							haveWarnedDeclaredSrcMismatch.setBoolean(true);
						}
					} else {
						sourceLocale.setString(m_tmxHeader.getSourceLang());
					}
				}

				public void onEnd(ElementPath path) {

					Element element = path.getCurrent();
					Tu tu = new Tu(element);

					// A TU is written if its source TUV was found or exactly two TUVs remain; e.g.
					// a TU with TUVs en, de, fr and target "de" keeps en and de and is written
					// even without a source match.
					if (foundSrcLangInTu.getBoolean() || tu.getTuvs().size() == 2) {
						// we write an entry IFF there are ONLY two TUVs OR ONE OF
						// THE TUV languages equals the TU srclang
						// the second condition allows a ML TU (with MULTIPLE
						// target languages) to remain intact in the bilingual for its source
						// if the header source and the TU user srclang disagree
						writeEntry(sourceLocale.getString(), element);
					}
					element.detach();
				}

			});

			// Keep only source and target TUVs in the entry.
			reader.addHandler("/tmx/body/tu/tuv", new ElementHandler() {

				public void onStart(ElementPath path) {
				}

				public void onEnd(ElementPath path) {

					Element element = path.getCurrent();
					String locale = element.attributeValue("lang");
					// TUVs without a "lang" attribute are always dropped.
					if (locale == null) {
						element.detach();
						return;
					}

					// source could also be an indeterminate target

					if (!foundSrcLangInTu.getBoolean()) {
						foundSrcLangInTu.setBoolean(locale.equalsIgnoreCase(sourceLocale.getString()));
					}

					// Only TUVs for the current source or the target survive into the TU's onEnd
					// handler.
					if (!locale.equalsIgnoreCase(sourceLocale.getString())
							&& !locale.equalsIgnoreCase(targetLocale)) {
						element.detach();
					}
				}
			});

			reader.read(new File(p_urlIn));

			// Make a final check - do we have any entries?
			String msg = myErrHandler.getLog();
			if (StringUtils.isNotBlank(msg)) {
				logCriticalErr(msg);
				if (m_splitInfo != null) {
					logger.error(msg);
				}
			}
			// Also true when the body has no TUs, since 0 equals 0, so an empty TMX is reported as
			// an error.
			if (m_entryCount == m_srcLangMisMatchCount) {
				msg = "The header-declared source does not equal"
						+ " TU-declared source in ALL cases. Therefore there are"
						+ " no results for the bilingual split of target locale: "
						+ p_targetLocale;
				logCriticalErr("\n\tERROR: " + msg);
				if (m_splitInfo != null) {
					logger.error(msg);
				}
				result = true;
			}

			// Reported in addition to the mismatch error above, so both messages can appear for
			// one run.
			if (m_writtenCount == 0) {

				StringBuffer sb = new StringBuffer();
				sb.append("Bilingual file is empty. No TUs were found for locale pair "
						+ sourceLocale.getString() + " / " + p_targetLocale + ".");
				sb.append("\n");
				sb.append("This may be due to:\n");
				sb.append("\t1) An improperly set source language setting in the TMX header.\n");
				sb.append("\t2) TUs that declare this target language as the source language of the TU (overriding the header).");

				logCriticalErr("\n\tERROR: " + sb.toString());
				if (m_splitInfo != null) {
					logger.error(sb.toString());
				}
				result = true;
			}

		} catch (Throwable ex) {
			if (ex.getMessage() != null) {
				logCriticalErr(ex.getMessage());
			} else {
				logCriticalErr(ExceptionUtils.getStackTrace(ex));
			}
			logCriticalErr("\nBilingual split failed!");
			if (m_splitInfo != null) {
				logger.error("Bilingual split failed!\n"
						+ ExceptionUtils.getStackTrace(ex));
			}
			result = true;
		} finally {
			closeFile();
		}
		return result;
	}

	/**
	 * A mutable string box that the anonymous handlers can share.
	 */
	private static class StringHolder {
		String s = null;

		public StringHolder(String s_) {
			s = s_;
		}

		public String getString() {
			return s;
		}

		public void setString(String s_) {
			s = s_;
		}

	}

	/**
	 * A mutable boolean box used for the once-only mismatch warning and the per-TU source-found
	 * flag.
	 */
	private static class BooleanHolder {
		boolean b = false;

		public BooleanHolder(boolean b_) {
			b = b_;
		}

		public boolean getBoolean() {
			return b;
		}

		public void setBoolean(boolean b_) {
			b = b_;
		}
	}
}
