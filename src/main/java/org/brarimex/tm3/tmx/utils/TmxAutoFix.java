/*
 * Repairs the TMX files produced by a split, for each chosen target locale, using the settings
 * loaded from a split properties file. For each file, `process(SplitInfo)` calls `process(String,
 * String)`, which runs the available recognizers until one claims the file. It then applies the
 * matching converter, or the default one, followed by the shared regex text tagger, and writes the
 * result under the `Fixed` directory. The per-locale listener set up by the outer loop is kept in
 * a field and used by every recognizer and fixer in the inner call. Both `process` methods return
 * true on error.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.brarimex.foundation3.core.progress.CombinedListener;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.tm3.tmx.convertprocessor.AbstractXmlConvertProcessor;
import org.brarimex.tm3.tmx.convertprocessor.TmxConvertProcessorFactory;
import org.brarimex.tm3.tmx.recognizer.AbstractTmxRecognizeProcessor;
import org.brarimex.tm3.tmx.recognizer.RecognizerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmxAutoFix {

	static Logger logger = LoggerFactory.getLogger(TmxAutoFix.class);

	public static final String OUTPUT_SUBDIR = "Fixed";

	private SplitInfo m_splitInfo = null;
	private LogfileWriterListener m_listener = null;
	private CombinedListener m_combinedListener = null;
	// all converters will write output using this text-to-tag regex cleaner
	protected TmxRegXTextToTag textTagger = new TmxRegXTextToTag();
	/**
	 * Locales for which the "creation tool not recognized" warning was already shown, so the
	 * warning appears once per locale for the life of this instance.
	 */
	private List<String> warnedDefaultFixer = new ArrayList<String>();
	
	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns 0 on success and -1 on a bad argument count, on an error reported by `process`, or
	 * on any exception; the finally block prints "Done." or "Failed" to match.
	 */
	public static int main2(String[] args) {
		TmxAutoFix autoFixer = new TmxAutoFix();

		int errCode = 0;

		if (args.length != 1) {
			System.out
					.println("Usage: TmxAutoFix <PROP FILE>\n\n"
							+ "Fix mode requires a SplitInfo.properties file as input.\n"
							+ "While fixing the TMX files, a recognizer is used to identify and apply the specified repair tool.\n\n"
							+ "Configuration files:\n"
							+ "\tAs a the result of running a split, splitAll.properties is created.\n"
							+ "\tSubsequent fix operations require that configuration file as input.");
			errCode = -1;
		} else {
			try {
				autoFixer.m_splitInfo.myLoad(args[0]);
				// `process` returns true on error, so a true result here means failure.
				if (autoFixer.process(autoFixer.m_splitInfo)) {
					autoFixer.m_splitInfo
							.sendConsoleMsgSeeLogs("\nAutoFix failed!");
					errCode = -1;
				}
			} catch (Throwable ex) {
				autoFixer.m_splitInfo.sendConsoleMsgSeeLogs("\nAutoFix failed!");
				System.err.println(ExceptionUtils.getStackTrace(ex));
				errCode = -1;
			} finally {
				autoFixer.m_splitInfo.sendConsoleMsg(errCode >= 0 ? "Done."
						: "Failed");
			}
		}
		return errCode;
	}

	public TmxAutoFix() {
		m_splitInfo = new SplitInfo();
	}

	/**
	 * If the input is 
	 * 		/usr/localhost/work/DirName/DeWWW/waltham.tmx
	 * the output name will be
	 * 		/usr/localhost/work/DirName/Fixed/waltham.tmx
	 */
	private String makeOutputNameFromInputName(String p_fromFname) {

		File f = new File(p_fromFname);
		File root = new File(f.getParent()); // e.g., de
		return root.getParent() + File.separator + OUTPUT_SUBDIR
				+ File.separator + f.getName();
	}

	/**
		Method to fix results of split (specified in a p_splitInfo file) in the appropriate
		format. This does NOT need to be done as part of a split
	*/
	public boolean process(SplitInfo p_splitInfo) {
		boolean err = false;
		m_splitInfo = p_splitInfo;
		ArrayList<String> mergeSet = null;
		HashSet<String> locales = null;

		p_splitInfo.sendConsoleMsg("Fixing TMX");
		m_splitInfo
				.logFixMsg("\nFix ===================================================== ");
		p_splitInfo.logFixMsg("\nSee log under "
				.concat(p_splitInfo.getCurOutputDirName())
				.concat(File.separator + OUTPUT_SUBDIR)
				.concat(")"));
		logger.info("Fixing TMX");

		// A bad text-to-tag configuration stops the run before any locale directory or log is
		// created.
		if (initTextTagger()) {
			return true;
		}

		//what locales will we fix?
		if (p_splitInfo.isDoAllLocales()) {
			locales = p_splitInfo.getTargetLocales();
		} else {
			locales = p_splitInfo.cmdPromptGetTargetLocales();
		}

		if (locales.size() <= 0) {
			p_splitInfo.sendConsoleMsg("No target locales were specified...");
			p_splitInfo.logFixMsg("No target locales were specified...");
			logger.error("No target locales were specified...");
			err = true;
		} else {
			Iterator<String> itLocales = locales.iterator();
			// The first error in any file ends both loops, so later locales are not processed.
			while (itLocales.hasNext() && !err) {
				String localeId = itLocales.next();
				// Creates <output dir>/<locale>/Fixed for this locale and opens a fresh
				// `Fixer.log` there; e.g. locale "de" gives .../de/Fixed/Fixer.log.
				File parent = new File(p_splitInfo.getCurOutputDirName());
				File path = new File(parent + File.separator + localeId
						+ File.separator + OUTPUT_SUBDIR);
				path.mkdirs();

				File log = new File(path, "Fixer.log");

				// The combined listener is rebuilt for every locale so each locale's log gets only
				// its own messages; `process(String, String)` reads this field, so it must be set
				// before that call.
				if (p_splitInfo.getMainListener() != null) {
					m_combinedListener = new CombinedListener(
							p_splitInfo.getMainListener());
				} else {
					m_combinedListener = new CombinedListener();
				}

				m_listener = new LogfileWriterListener(
						log.getAbsolutePath(), "TmxAutoFix", true, true);
				m_combinedListener.addListener(m_listener);

				p_splitInfo.clearFixedFiles(localeId);

				int fileCnt = 0;
				p_splitInfo.sendConsoleMsg("   "+localeId);
				p_splitInfo.logFixMsg("\n"+localeId);
				logger.info(localeId);

				mergeSet = p_splitInfo.getFilesForMerge(localeId);
				// An empty merge set is only a warning: err stays false and the loop goes on to
				// the next locale.
				if (mergeSet.size() == 0) {
					p_splitInfo
							.sendConsoleMsg("WARNING!! there are no files to fix for this locale (check the config file).");
					p_splitInfo
							.logFixMsgCritical(
									"WARNING!! there are no files to fix for this locale (check the config file).",
									null);
					logger.error("There are no files to fix for this locale (check the config file).");
				}

				Iterator<String> itFilePart = mergeSet
						.iterator();

				while (itFilePart.hasNext() && !err) {
					String nextFile = itFilePart.next();
					// Part numbers start at 1, so the first file of a locale is recorded as part
					// "1" with its Fixed output path.
					fileCnt++;

					File outputFile = new File(
							makeOutputNameFromInputName(nextFile));
					try {
						// The output is recorded as fixed only when the single-file process
						// reports no error.
						if (!process(nextFile, localeId)) {
							p_splitInfo.setFixedLevelTwoFilePart(localeId,
									Integer.toString(fileCnt), outputFile
											.getPath());
						} else {
							err = true;
						}
					} catch (Throwable ex) {
						p_splitInfo.logFixMsgCritical("\tFix: Failed.", ex);
						logger.error("Fix failed!", ex);
						err = true;
					}
				} // one source file
			} // loop over target languages
			if (err)
				p_splitInfo.sendConsoleMsg("Failed");

		} // end else locales.size() <= 0

		return err;
	}

	/**
		Method to fix an input TMX file.
		
		@param p_path	absolute path of the TMX to fix
		@param p_locale	target locale of the TMX to fix
		@return	true on error
	*/
	public boolean process(String p_path, String p_locale) {

		File inputFile = null;
		File outputFile = null;
		boolean result = false;
		Document doc = null;

		RecognizerFactory recognizerFactory = new RecognizerFactory();
		AbstractTmxRecognizeProcessor recognizer = null;

		TmxConvertProcessorFactory converterFactory = new TmxConvertProcessorFactory();
		AbstractXmlConvertProcessor fixer = null;

		try {

			inputFile = new File(p_path);
			outputFile = new File(makeOutputNameFromInputName(p_path));

			//
			// For each recognizer, run through the file until we get a hit 
			//
			List<String> recognizers = recognizerFactory
					.getAvailableRecognizers();
			// Recognizers are tried in the factory's order, and the first whose `process` returns
			// true wins; its converter is looked up with the same name suffix, so each recognizer
			// key must have a matching converter key.
			for (String string : recognizers) {
				recognizer = recognizerFactory.getRecognizer(
						"tmx.splitall.recognizer." + string, null);
				recognizer.setListener(m_combinedListener);
				recognizer.setIndent();
				if (recognizer.process(inputFile)) {

					fixer = converterFactory.getPostProcessor(
							"tmx.splitall.converter." + string, null);
					fixer.setListener(m_combinedListener);
					fixer.setIndent();

					// we found a recognizer/fixer pair, break out of for loop
					break;
				}
			}
			//
			// Deal with processing and running the autofixer 
			//
			if (fixer == null) {
				fixer = converterFactory.getDefaultProcessor(null);
				if (fixer != null
						&& !warnedDefaultFixer.contains(p_locale)) {
					String msg = "WARN: The creation tool was not recognized. Using default converter/fixer.";
					logger.warn(msg);
					m_splitInfo.sendConsoleMsg("\t" + msg);
					warnedDefaultFixer.add(p_locale);
				}
			}

			if (fixer == null) {
				String msg = "ERROR: We do not have a recognizer/fixer pair for this creation tool.";
				recognizer.speak(msg);
				logger.error(msg);
				result = true;
				return result;
			}

			fixer.setListener(m_combinedListener);
			fixer.setIndent();
			// The document is loaded through the last recognizer assigned in the loop, and then
			// changed in place by the fixer and then by the text tagger.
			doc = recognizer.getDocument(p_path);

			fixer.process(doc, p_locale);
			
			// A text-tagger failure marks the result as an error, but the document is still
			// written below.
			if (textTagger.process(doc)) { // regex conversion
				result = true;
			}
			fixer.writeDocument(doc, outputFile.getPath());
			fixer.speak("Output: " + outputFile.getAbsolutePath());
		} catch (Throwable ex) {
			if (fixer != null) {
				fixer.speak(ExceptionUtils.getStackTrace(ex));
			} else {
				logger.error("Fix failed!", ex);
			}
			result = true;
		}

		return result;
	}

	/**
	 * Returns true when the configuration from the split info cannot be applied, after logging it
	 * as critical.
	 */
	private boolean initTextTagger() {
		try {
			textTagger.setConfig(m_splitInfo.getTextToTagConfig());
		} catch (Exception ex) {
			m_splitInfo.logFixMsgCritical("Text-To-Tag configuration: ", ex);
			logger.error("Text-To-Tag configuration: "
					+ ExceptionUtils.getMessage(ex));
			return true;
		}
		return false;
	}

}
