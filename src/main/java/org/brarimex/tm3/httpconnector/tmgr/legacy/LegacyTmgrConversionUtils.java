/*
 * Converts CSV lines from the legacy term manager into Term and BlacklistTerm objects. buildTerm
 * and buildBlacklistTerm parse a line with CsvLineParser and read fixed columns by position with a
 * pre-incremented index. They then hand the remaining fields to extractMetadata, which skips to
 * the "|" marker and reads name/value pairs. The DESCRIPTION entry is split on RS into
 * locale/name/value triples that become per-locale term attributes. For blacklist terms,
 * BLACKLIST_SUGGESTIONS becomes a list of suggestion strings.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.commonlayer.util.NewLineHelper;

public class LegacyTmgrConversionUtils {

	/**
	 * Marks the end of the fixed columns; the fields after it are metadata name/value pairs.
	 */
	public static final String METADATA_SEPARATOR = "|";

	/**
	 * Splits a description on RS into consecutive locale, name, value triples and adds each to the
	 * source or target list by exact locale code. For example, parts [en-US, note, hi, de-DE,
	 * note, hallo] with source en-US and target de-DE give one attribute in each list. Triples
	 * with an invalid locale, an empty name or value, or a locale matching neither side are
	 * skipped.
	 */
	public static void addTermAttribute(String attribute, Locale srcLocale,
			Locale trgLocale, List<TermAttribute> srcTermAttributes,
			List<TermAttribute> trgTermAttributes) {
		// A description without any RS adds nothing, even if it holds text.
		if (attribute.contains(LegacyTmgrGlossaryConstants.RS)) {
			String[] attr = attribute.split(LegacyTmgrGlossaryConstants.RS);
			if (attr.length < 3) {
				return;
			}
			// Steps by three, and the i + 2 bound drops an incomplete trailing group, so 7 parts
			// yield two triples.
			for (int i = 0; i + 2 < attr.length; i = i + 3) {
				String locale = attr[i];
				if (!Locale.checkLocale(locale)) {
					continue;
				}
				String name = attr[i + 1];
				String value = attr[i + 2];
				if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
					continue;
				}
				// If the source and target codes are equal, the else-if puts the attribute only in
				// the source list.
				if (locale.equals(srcLocale.getCode())) {
					srcTermAttributes.add(new TermAttribute(name, value));
				} else if (locale.equals(trgLocale.getCode())) {
					trgTermAttributes.add(new TermAttribute(name, value));
				}
			}
		}
	}

	/**
	 * Columns, in order: id, creator, creation millis, updater, update millis, text, language and
	 * fuzzy flag, then metadata after the separator. A blank line returns null.
	 */
	public static BlacklistTerm buildBlacklistTerm(String csvLine,
			boolean isTargetSearch) throws TmParseException {
		if (StringUtils.isBlank(csvLine)) {
			return null;
		}
		// The fixed columns are read without a length check, so a line with fewer than eight
		// fields throws ArrayIndexOutOfBoundsException.
		String[] parts = new CsvLineParser(csvLine).parseLine();
		int index = -1;

		// The pre-increment makes the first read parts[0].
		String recordId = parts[++index];

		String createdByUser = parts[++index];

		String sCreationDate = parts[++index];
		Date createdDate = null;
		if (StringUtils.isNotBlank(sCreationDate)) {
			// Dates are epoch milliseconds; a blank field leaves null, and non-numeric text throws
			// NumberFormatException.
			createdDate = new Date(Long.parseLong(sCreationDate));
		}

		String updatedByUser = parts[++index];

		String sUpdateDate = parts[++index];
		Date updatedDate = null;
		if (StringUtils.isNotBlank(sUpdateDate)) {
			updatedDate = new Date(Long.parseLong(sUpdateDate));
		}

		String textVal = parts[++index];
		// Text is stored with escaped newlines, and this restores them.
		textVal = NewLineHelper.unescapeNewLine(textVal);

		String language = parts[++index];
		Locale locale = Locale.makeLocale(language);

		String sFuzzy = parts[++index];
		Boolean isFuzzy = null;
		if (StringUtils.isNotBlank(sFuzzy)) {
			// A blank flag stays null rather than false; any text other than "true" (ignoring
			// case) parses as false.
			isFuzzy = Boolean.parseBoolean(sFuzzy);
		}

		// Metadata lookup starts at index 8, right after the fuzzy column.
		Map<GlossaryField, String> metadata = extractMetadata(parts, ++index);
		List<TermAttribute> attributes = new ArrayList<TermAttribute>();
		if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
			String descr = metadata.get(GlossaryField.DESCRIPTION);
			addBlacklistTermAttribute(descr, locale, attributes);
			metadata.remove(GlossaryField.DESCRIPTION);
		}
		List<String> suggestions = new ArrayList<String>();
		if (metadata.containsKey(GlossaryField.BLACKLIST_SUGGESTIONS)) {
			String metadataValue = metadata
					.get(GlossaryField.BLACKLIST_SUGGESTIONS);
			// Suggestions are taken only from this metadata entry.
			addBlacklistTermSuggestions(metadataValue, suggestions);
			metadata.remove(GlossaryField.BLACKLIST_SUGGESTIONS);
		}

		BlacklistTerm term = new BlacklistTerm(textVal, textVal,
				suggestions.toArray(new String[suggestions.size()]), locale);
		term.setId(recordId);
		term.setFuzzy(isFuzzy);
		term.setCreationUser(createdByUser);
		term.setCreationDate(createdDate);
		term.setModificationUser(updatedByUser);
		term.setModificationDate(updatedDate);

		return term;
	}

	/**
	 * Same column layout as buildBlacklistTerm, but with source text and language followed by
	 * target text and language before the fuzzy flag. Metadata therefore starts at index 10.
	 */
	public static Term buildTerm(String csvLine, boolean isTargetSearch)
			throws TmParseException {
		if (StringUtils.isBlank(csvLine)) {
			return null;
		}
		String[] parts = new CsvLineParser(csvLine).parseLine();
		int index = -1;

		String recordId = parts[++index];

		String createdByUser = parts[++index];

		String sCreationDate = parts[++index];
		Date createdDate = null;
		if (StringUtils.isNotBlank(sCreationDate)) {
			createdDate = new Date(Long.parseLong(sCreationDate));
		}

		String updatedByUser = parts[++index];

		String sUpdateDate = parts[++index];
		Date updatedDate = null;
		if (StringUtils.isNotBlank(sUpdateDate)) {
			updatedDate = new Date(Long.parseLong(sUpdateDate));
		}

		String sorceTextVal = parts[++index];
		sorceTextVal = NewLineHelper.unescapeNewLine(sorceTextVal);

		String sourceLang = parts[++index];
		Locale sourceLocale = Locale.makeLocale(sourceLang);

		String targetTextVal = parts[++index];
		targetTextVal = NewLineHelper.unescapeNewLine(targetTextVal);

		String targetLang = parts[++index];
		Locale targetLocale = Locale.makeLocale(targetLang);

		String sFuzzy = parts[++index];
		Boolean isFuzzy = null;
		if (StringUtils.isNotBlank(sFuzzy)) {
			isFuzzy = Boolean.parseBoolean(sFuzzy);
		}

		Map<GlossaryField, String> metadata = extractMetadata(parts, ++index);
		List<TermAttribute> srcTermAttributes = new ArrayList<TermAttribute>();
		List<TermAttribute> trgTermAttributes = new ArrayList<TermAttribute>();
		// DESCRIPTION is removed after conversion, so the Term receives only the remaining
		// metadata map.
		if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
			String descr = metadata.get(GlossaryField.DESCRIPTION);
			addTermAttribute(descr, sourceLocale, targetLocale,
					srcTermAttributes, trgTermAttributes);
			metadata.remove(GlossaryField.DESCRIPTION);
		}

		Term term = null;
		// In a target search the target text and locale take the source
		// positions of the term
		if (isTargetSearch) {
			// The attribute lists are swapped as well, so each list stays with its own text.
			term = new Term(recordId, null, isFuzzy, targetTextVal,
					targetLocale, sorceTextVal, sourceLocale, createdByUser,
					createdDate, updatedByUser, updatedDate, metadata,
					trgTermAttributes, srcTermAttributes, null);
		} else {
			term = new Term(recordId, null, isFuzzy, sorceTextVal, sourceLocale,
					targetTextVal, targetLocale, createdByUser, createdDate,
					updatedByUser, updatedDate, metadata, srcTermAttributes,
					trgTermAttributes, null);
		}

		return term;
	}

	/**
	 * Skips fields through the first separator at or after offset, then reads name/value pairs.
	 * For example, with [a, b, |, X, x, Y] and offset 0, the skip loop ends with offset 3. The
	 * pair loop puts X→x and then stops at i = 5 because length - 1 = 5, so the unpaired trailing
	 * Y is dropped.
	 */
	public static Map<GlossaryField, String> extractMetadata(
			String[] csvFields, int offset) throws TmParseException {
		Map<GlossaryField, String> metadata = new HashMap<GlossaryField, String>();

		// The offset++ in the condition also moves past the separator itself; if there is no
		// separator, offset reaches the end and the map stays empty.
		while ((offset < csvFields.length)
				&& !METADATA_SEPARATOR.equals(csvFields[offset++])) {
			// Skips fields up to and including the metadata separator.
		}

		// The length - 1 bound guarantees that i + 1 is a valid index.
		for (int i = offset, length = csvFields.length - 1; i < length; i += 2) {
			metadata.put(GlossaryField.valueOf(csvFields[i]),
					NewLineHelper.unescapeNewLine(csvFields[i + 1]));
		}
		return metadata;
	}

	/**
	 * Same triple parsing as addTermAttribute, but keeps only the triples whose locale code equals
	 * the one given locale.
	 */
	private static void addBlacklistTermAttribute(String attribute,
			Locale locale, List<TermAttribute> attributes) {
		if (attribute.contains(LegacyTmgrGlossaryConstants.RS)) {
			String[] attrr = attribute.split(LegacyTmgrGlossaryConstants.RS);
			if (attrr.length < 3) {
				return;
			}
			for (int i = 0; i + 2 < attrr.length; i = i + 3) {
				String attrLocale = attrr[i];
				if (!Locale.checkLocale(attrLocale)) {
					continue;
				}
				String name = attrr[i + 1];
				String value = attrr[i + 2];
				if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
					continue;
				}
				if (attrLocale.equals(locale.getCode())) {
					attributes.add(new TermAttribute(name, value));
				}
			}
		}
	}

	/**
	 * A value containing RS is split and every piece is kept, including empty inner pieces;
	 * String.split drops trailing empty ones. Without RS, a non-empty value becomes a single
	 * suggestion.
	 */
	private static void addBlacklistTermSuggestions(String metadataValue,
			List<String> suggestions) {
		if (metadataValue.contains(LegacyTmgrGlossaryConstants.RS)) {
			String[] attrs = metadataValue
					.split(LegacyTmgrGlossaryConstants.RS);
			for (int i = 0; i < attrs.length; i++) {
				suggestions.add(attrs[i]);
			}
		} else if (StringUtils.isNotEmpty(metadataValue)) {
			suggestions.add(metadataValue);
		}
	}

}
