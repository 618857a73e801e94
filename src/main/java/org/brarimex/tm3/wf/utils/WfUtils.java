/*
 * Static helpers for reading Wordfast text memories. validateWfHeader accepts a file only when its
 * name ends in .txt and the tab-separated fields of its first line have the expected shape; that
 * line is read in the file's detected encoding. The other checks throw a plain Exception with a
 * formatted message. They cover a wrong field count, a bad date or empty field 4, an overlong text
 * or creator, and a missing or malformed locale. normalizeHeaderLocale cuts suffixed header
 * locales down to their first two characters.
 */
package org.brarimex.tm3.wf.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.brarimex.tm3.wf.common.TU;
import org.brarimex.tm3.wf.common.WordFastDate;

/**
 * Utility class related to word fast memory.
 */
public class WfUtils {

	/**
	 * Two word characters, optionally followed by a hyphen or underscore and two more: en, en-US
	 * and pt_BR match, en-GB-x does not.
	 */
	private static final Pattern localeValidationPattern = Pattern.compile("^\\w\\w([-_]\\w\\w)?$"); //$NON-NLS-1$

	private static final String TXT_EXTENSION = ".txt"; //$NON-NLS-1$

	private static final String TAB = "\t"; //$NON-NLS-1$
	private static final String PERCENTAGE = "%"; //$NON-NLS-1$
	private static final char PERCENTAGE_CHAR = '%'; //$NON-NLS-1$
	private static final String QUOTE_PERCENTAGE = "\"%"; //$NON-NLS-1$
	private static final String WORDFAST_PERCENTAGE = "%wordfast"; //$NON-NLS-1$

	private static final String LOCALE_ZZ = "ZZ"; //$NON-NLS-1$
	private static final String LOCALE_00 = "00"; //$NON-NLS-1$
	private static final String LOCALE_01 = "01"; //$NON-NLS-1$

	/**
	 * Null texts pass; a text of 10001 characters throws with that text in the message.
	 */
	public static void checkLength(TU tu) throws Exception {
		if (tu.getSource() != null && tu.getSource().length() > 10000) {
			throw new Exception(String.format(Messages.getString("WfUtils.9"), tu.getSource())); //$NON-NLS-1$
		}
		if (tu.getTarget() != null && tu.getTarget().length() > 10000) {
			throw new Exception(String.format(Messages.getString("WfUtils.10"), tu.getTarget())); //$NON-NLS-1$
		}

	}

	/**
	 * A line passes the count check with 7 to 11 fields; field 0 must then parse as a Wordfast
	 * date and field 4 must not be blank. String.split drops trailing empty strings, so empty
	 * fields at the end of the line are not counted.
	 */
	public static void fieldCheck(String line) throws Exception {
		String[] fields = line.split(TAB);
		if (fields.length < 7) {
			throw new Exception(String.format(Messages.getString("WfUtils.11"), fields.length)); //$NON-NLS-1$
		}
		if (fields.length > 11) {
			throw new Exception(String.format(Messages.getString("WfUtils.12"), fields.length)); //$NON-NLS-1$
		}

		if (WordFastDate.parse(fields[0]) == null) {
			throw new Exception(String.format(Messages.getString("WfUtils.13"), fields[0])); //$NON-NLS-1$
		}

		if (StringUtils.isBlank(fields[4])) {
			throw new Exception(Messages.getString("WfUtils.14")); //$NON-NLS-1$
		}
	}

	/**
	 * The creator must be non-empty and at most 255 characters.
	 */
	public static void fieldSanityCheck(TU tu) throws Exception {
		if (StringUtils.isEmpty(tu.getCreationUser()) || tu.getCreationUser().length() > 255) {
			throw new Exception(Messages.getString("WfUtils.15")); //$NON-NLS-1$
		}
	}

	/**
	 * The encoding comes from the file status detection, and readHeader decodes the first line
	 * with it.
	 */
	public static String getEncoding(String filename) throws IOException {
		FileStatus status = FileUtils.getStatus(new File(filename));
		return status.getEncoding().getEncoding();
	}

	/**
	 * Both emptiness checks run before either format check, so an empty target is reported even
	 * when the source is also malformed.
	 */
	public static void localeCheck(TU tu) throws Exception {
		if (StringUtils.isEmpty(tu.getSourceLocale())) {
			throw new Exception(Messages.getString("WfUtils.16")); //$NON-NLS-1$
		}
		if (StringUtils.isEmpty(tu.getTargetLocale())) {
			throw new Exception(Messages.getString("WfUtils.17")); //$NON-NLS-1$
		}
		if (!isValidLocale(tu.getSourceLocale())) {
			throw new Exception(String.format(Messages.getString("WfUtils.18"), tu.getSourceLocale())); //$NON-NLS-1$
		}
		if (!isValidLocale(tu.getTargetLocale())) {
			throw new Exception(String.format(Messages.getString("WfUtils.19"), tu.getTargetLocale())); //$NON-NLS-1$
		}
	}

	/**
	 * Only locales longer than two characters with a ZZ, 00 or 01 suffix are cut to their first
	 * two characters. EN-ZZ and EN00 both become EN, while EN or EN-US is returned as is.
	 */
	public static String normalizeHeaderLocale(String locale) {
		if (locale.length() > 2 && (locale.endsWith(LOCALE_ZZ) || locale.endsWith(LOCALE_00) || locale.endsWith(LOCALE_01))) {
			locale = locale.substring(0, 2);
		}
		return locale;
	}

	public static void validateWfHeader(String filename) throws IOException {
		if (!checkMemoryFormat(filename)) {
			throw new IOException(Messages.getString("WfUtils.20")); //$NON-NLS-1$
		}
	}

	/**
	 * The extension is checked before the file is opened. Fields 0 to 5 must each carry a percent
	 * sign: field 0 anywhere, field 1 at the start or after a double quote, fields 2, 3 and 5 at
	 * the start. Fields 3 and 5 must also be 3 to 6 characters long, and field 4 must start with
	 * %wordfast in any case.
	 */
	private static boolean checkMemoryFormat(String filename) throws IOException {
		if (!filename.toLowerCase(Locale.ROOT).endsWith(TXT_EXTENSION)) {
			return false;
		}
		String encoding = getEncoding(filename);
		String header = readHeader(filename, encoding);
		// an empty file has no header line
		if (header == null) {
			return false;
		}
		// At least seven fields are required, although only the first six are inspected.
		String[] memFields = header.split(TAB);
		if (memFields.length < 7) {
			return false;
		}
		if (memFields[0].indexOf(PERCENTAGE_CHAR) == -1) {
			return false;
		}
		if (!(memFields[1].startsWith(PERCENTAGE) || memFields[1].startsWith(QUOTE_PERCENTAGE))) {
			return false;
		}
		if (!memFields[2].startsWith(PERCENTAGE)) {
			return false;
		}
		if (!memFields[3].startsWith(PERCENTAGE) || memFields[3].length() < 3 || memFields[3].length() > 6) {
			return false;
		}
		// product field check
		if (!memFields[4].toLowerCase(Locale.ROOT).startsWith(WORDFAST_PERCENTAGE)) {
			return false;
		}
		// field-6 check
		if (!memFields[5].startsWith(PERCENTAGE) || memFields[5].length() < 3 || memFields[5].length() > 6) {
			return false;
		}
		return true;
	}

	private static boolean isValidLocale(String locale) {
		return localeValidationPattern.matcher(locale).matches();
	}

	private static String readHeader(String sMemoryPath, String sEncoding) throws IOException {
		FileInputStream fis = new FileInputStream(sMemoryPath);
		try {
			InputStreamReader isr = new InputStreamReader(fis, Charset.forName(sEncoding));
			BufferedReader br = new BufferedReader(isr);
			String result = br.readLine();

			// Each empty field between two tabs gets filler text from the bundle. A second pass is
			// needed because replaceAll matches do not overlap. Three tabs in a row become tab,
			// filler, tab, tab after the first pass and get their second filler only in the second
			// pass.
			if (result != null && result.indexOf(TAB + TAB) > -1) {
				result = result.replaceAll(TAB + TAB, TAB + Messages.getString("WfUtils.21") + TAB) //$NON-NLS-1$
						.replaceAll(TAB + TAB, TAB + Messages.getString("WfUtils.22") + TAB); //$NON-NLS-1$
			}

			// The readers are closed on the normal path; fis is closed in finally, so the file is
			// released even when reading throws.
			br.close();
			isr.close();
			return result;
		} finally {
			fis.close();
		}
	}

}
