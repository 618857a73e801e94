package org.brarimex.tm3.solr.importer.reader.glossary.util;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.io.utils.CsvLineBuilder;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.commonlayer.util.NewLineHelper;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;

public class TxtTermBuilder {

    private static final String DEFAULT_ATTRIBUTE_TYPE = "definition";

    private static final char EQUAL = '=';

    private static final String METADATA_SEPARATOR = "|";

    private static final String METADATA_SUFFIX = "_METADATA";

    private static final String QUOTE = "\"";

    private static final Pattern RE_WHITESPACE = Pattern.compile("[ \t\n\u000B\f\r\u00A0]+");

    private static final char RS = '\u241E';

    private static final String TAB = "\t";

    private static final String WHITESPACE = " ";

    public static void addTermAttribute(String attribute, Locale sourceLocale, Locale targetLocale,
            List<TermAttribute> sourceAttributes, List<TermAttribute> targetAttributes) {
        // The RS character separates the record fields: locale, attribute type
        // and attribute value, repeated for each attribute.
        if (attribute.indexOf(RS) >= 0) {
            String[] split = (String[]) IteratorUtils.toArray(Splitter.on(RS).split(attribute).iterator(),
                    String.class);
            if (split.length < 3) {
                return;
            }
            for (int i = 0; i + 2 < split.length; i += 3) {
                String localeCode = split[i];
                if (Locale.checkLocale(localeCode)) {
                    String type = split[i + 1];
                    String value = split[i + 2];
                    if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(value)) {
                        if (localeCode.equals(sourceLocale.getCode())) {
                            sourceAttributes.add(new TermAttribute(type, value));
                        } else if (localeCode.equals(targetLocale.getCode())) {
                            targetAttributes.add(new TermAttribute(type, value));
                        }
                    }
                }
            }
        }
    }

    public static BlacklistTerm buildBlacklistTerm(String csvLine, boolean targetSearch) throws TmParseException {
        if (StringUtils.isBlank(csvLine)) {
            return null;
        }

        //@formatter:off
        /*
         * Expected values sequence:
         * 
         *    0. term ID;
         *    1. creation user;
         *    2. creation date;
         *    3. modification user;
         *    4. modification date;
         *    5. text;
         *    6. locale;
         *    7. fuzzy - boolean (optional);
         *    8. pipe sign (|) introducing the metadata;
         *    9 ... n. any number of pairs (field,value). The field MUST be a 
         *        member of GlossaryField enumeration. Since values can contain
         *        commas and other delimeter characters, this part of the line 
         *        MUST be quoted. 
         */
        //@formatter:on

        String[] fields = new CsvLineParser(csvLine).parseLine();

        int pos = -1;
        String id = fields[++pos];
        String creationUser = fields[++pos];
        String tmpDate = fields[++pos];
        Date creationDate = null;
        if (StringUtils.isNotBlank(tmpDate)) {
            creationDate = new Date(Long.parseLong(tmpDate));
        }

        String modificationUser = fields[++pos];
        tmpDate = fields[++pos];
        Date modificationDate = null;
        if (StringUtils.isNotBlank(tmpDate)) {
            modificationDate = new Date(Long.parseLong(tmpDate));
        }

        String termText = NewLineHelper.unescapeNewLine(fields[++pos]);
        Locale locale = Locale.makeLocale(fields[++pos]);

        String fuzzyStr = fields[++pos];
        Boolean fuzzy = null;
        if (StringUtils.isNotBlank(fuzzyStr)) {
            fuzzy = Boolean.parseBoolean(fuzzyStr);
        }

        Map<GlossaryField, String> metadata = extractMetadata(fields, ++pos);
        List<TermAttribute> attributes = new ArrayList<>();
        if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
            String value = metadata.get(GlossaryField.DESCRIPTION);
            addBlacklistTermAttribute(value, locale, attributes);
            metadata.remove(GlossaryField.DESCRIPTION);
        }

        List<String> suggestions = new ArrayList<>();
        if (metadata.containsKey(GlossaryField.BLACKLIST_SUGGESTIONS)) {
            String value = metadata.get(GlossaryField.BLACKLIST_SUGGESTIONS);
            addBlacklistTermSuggestions(value, suggestions);
            metadata.remove(GlossaryField.BLACKLIST_SUGGESTIONS);
        }

        BlacklistTerm blacklistTerm = new BlacklistTerm(termText, termText,
                suggestions.toArray(new String[suggestions.size()]), locale);
        blacklistTerm.setId(id);
        blacklistTerm.setFuzzy(fuzzy);
        blacklistTerm.setCreationUser(creationUser);
        blacklistTerm.setCreationDate(creationDate);
        blacklistTerm.setModificationUser(modificationUser);
        blacklistTerm.setModificationDate(modificationDate);
        return blacklistTerm;
    }

    public static String buildCsvLine(BlacklistTerm term) {
        if (term == null) {
            return StringUtils.EMPTY;
        }

        String id = term.getId();
        Date creationDate = term.getCreationDate();
        String creationUser = term.getCreationUser();
        Date modificationDate = term.getModificationDate();
        String modificationUser = term.getModificationUser();
        String termText = term.getText();
        Locale locale = term.getLocale();
        Boolean fuzzy = term.getFuzzy();

        CsvLineBuilder csvLineBuilder = new CsvLineBuilder();
        csvLineBuilder.addField(String.valueOf(id));
        csvLineBuilder.addField(creationUser);
        csvLineBuilder.addField((creationDate != null) ? Long.toString(creationDate.getTime()) : null);
        csvLineBuilder.addField(modificationUser);
        csvLineBuilder.addField((modificationDate != null) ? Long.toString(modificationDate.getTime()) : null);
        csvLineBuilder.addField(NewLineHelper.escapeNewLine(termText));
        csvLineBuilder.addField(locale.getCode());
        csvLineBuilder.addField((fuzzy != null) ? String.valueOf(fuzzy) : null);
        return csvLineBuilder.toString();
    }

    public static String buildCsvLine(Term term) {
        if (term == null) {
            return StringUtils.EMPTY;
        }

        String id = term.getId();
        Date creationDate = term.getCreationDate();
        String creationUser = term.getCreationUser();
        Date modificationDate = term.getModificationDate();
        String modificationUser = term.getModificationUser();
        String source = term.getSource();
        Locale sourceLocale = term.getSourceLocale();
        String target = term.getTarget();
        Locale targetLocale = term.getTargetLocale();
        Boolean fuzzy = term.getFuzzy();
        Map<GlossaryField, String> metadata = term.getMetadata();

        CsvLineBuilder csvLineBuilder = new CsvLineBuilder();
        csvLineBuilder.addField(String.valueOf(id));
        csvLineBuilder.addField(creationUser);
        csvLineBuilder.addField((creationDate != null) ? Long.toString(creationDate.getTime()) : null);
        csvLineBuilder.addField(modificationUser);
        csvLineBuilder.addField((modificationDate != null) ? Long.toString(modificationDate.getTime()) : null);
        csvLineBuilder.addField(NewLineHelper.escapeNewLine(source));
        csvLineBuilder.addField(sourceLocale.getCode());
        csvLineBuilder.addField(NewLineHelper.escapeNewLine(target));
        csvLineBuilder.addField(targetLocale.getCode());
        csvLineBuilder.addField((fuzzy != null) ? String.valueOf(fuzzy) : null);
        addMetadata(csvLineBuilder, metadata);
        return csvLineBuilder.toString();
    }

    public static List<Locale> buildLocaleList(String csvLine) {
        if (StringUtils.isBlank(csvLine)) {
            return null;
        }
        List<Locale> locales = new ArrayList<Locale>();
        String[] elements = new CsvLineParser(csvLine).parseLine();
        for (String element : elements) {
            locales.add(Locale.makeLocale(element));
        }
        return locales;
    }

    public static Map<String, String> buildSegmentMap(String segmentString) {
        if (StringUtils.isEmpty(segmentString)) {
            return null;
        }

        Map<String, String> segmentMap = new LinkedHashMap<>();
        char separator = EQUAL;
        // Key-value pairs are separated with the special character (RS).
        // If the character does not exist, the whole string is a single pair.
        if (segmentString.indexOf(RS) >= 0) {
            for (String pairStr : Splitter.on(RS).split(segmentString)) {
                if (pairStr.indexOf(separator) >= 0) {
                    Iterator<String> iter = Splitter.on(separator).limit(2).split(pairStr).iterator();
                    segmentMap.put(iter.next(), iter.next());
                }
            }
        } else if (segmentString.indexOf(separator) >= 0) {
            Iterator<String> iter = Splitter.on(separator).limit(2).split(segmentString).iterator();
            segmentMap.put(iter.next(), iter.next());
        }
        return segmentMap;
    }

    public static Term buildTerm(String csvLine, boolean targetSearch) throws TmParseException {
        if (StringUtils.isBlank(csvLine)) {
            return null;
        }

        String[] fields = new CsvLineParser(csvLine).parseLine();

        int pos = -1;
        String id = fields[++pos];
        String creationUser = fields[++pos];
        String tmpDate = fields[++pos];
        Date creationDate = null;
        if (StringUtils.isNotBlank(tmpDate)) {
            creationDate = new Date(Long.parseLong(tmpDate));
        }
        String modificationUser = fields[++pos];
        tmpDate = fields[++pos];
        Date modificationDate = null;
        if (StringUtils.isNotBlank(tmpDate)) {
            modificationDate = new Date(Long.parseLong(tmpDate));
        }
        String source = NewLineHelper.unescapeNewLine(fields[++pos]);
        Locale sourceLocale = Locale.makeLocale(fields[++pos]);
        String target = NewLineHelper.unescapeNewLine(fields[++pos]);
        Locale targetLocale = Locale.makeLocale(fields[++pos]);
        String fuzzyStr = fields[++pos];
        Boolean fuzzy = null;
        if (StringUtils.isNotBlank(fuzzyStr)) {
            fuzzy = Boolean.parseBoolean(fuzzyStr);
        }
        Map<GlossaryField, String> metadata = extractMetadata(fields, ++pos);

        List<TermAttribute> sourceAttributes = new ArrayList<>();
        List<TermAttribute> targetAttributes = new ArrayList<>();
        if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
            String value = metadata.get(GlossaryField.DESCRIPTION);
            addTermAttribute(value, sourceLocale, targetLocale, sourceAttributes, targetAttributes);
            metadata.remove(GlossaryField.DESCRIPTION);
        }

        Term term = null;
        if (targetSearch) {
            // For target-side searches source and target (with their attributes) are swapped.
            term = new Term(id, null, fuzzy, target, targetLocale, source, sourceLocale, creationUser, creationDate,
                    modificationUser, modificationDate, metadata, targetAttributes, sourceAttributes, null);
        } else {
            term = new Term(id, null, fuzzy, source, sourceLocale, target, targetLocale, creationUser, creationDate,
                    modificationUser, modificationDate, metadata, sourceAttributes, targetAttributes, null);
        }
        return term;
    }

    public static Term buildTerm(String wfLine, Locale sourceLocale, Locale targetLocale) throws TmParseException {
        if (StringUtils.isBlank(wfLine)) {
            return null;
        }

        // Break up a line of wfLine into an array of fields
        String[] termFields = wfLine.split(TAB);

        if (termFields.length < 2) {
            throw new TmParseException(String.format(Messages.getString("TxtTermBuilder.1"), wfLine));
        }
        if (termFields.length > 5) {
            // This is migration request, use conversion method
            return ConversionUtils.buildMigrationTerm(wfLine, sourceLocale, targetLocale);
        }

        // Get rid of double-double quotes in each term field
        String quote = QUOTE;
        for (int i = 0; i < termFields.length; i++) {
            if (termFields[i] != null && termFields[i].length() > 1 && termFields[i].startsWith(quote)
                    && termFields[i].endsWith(quote)) {
                termFields[i] = termFields[i].substring(1, termFields[i].length() - 1).replaceAll(quote + quote, quote);
            }
        }

        Map<GlossaryField, String> metadataMap = new HashMap<GlossaryField, String>();
        List<TermAttribute> sourceAttributes = new ArrayList<TermAttribute>();

        if (termFields.length > 2) {
            metadataMap.put(GlossaryField.DESCRIPTION, termFields[2]);
        }
        if (termFields.length > 4) {
            metadataMap.put(GlossaryField.ID, termFields[4]);
        }

        return new Term(termFields[0], sourceLocale, termFields[1], targetLocale, metadataMap, sourceAttributes, null);
    }

    public static Term buildTermFromCsvLine(String csvLine, Locale sourceLocale, Locale targetLocale,
            String glossaryName) throws TmParseException {
        if (StringUtils.isBlank(csvLine)) {
            return null;
        }

        //@formatter:off
        /*
         * Sequence of comma-separated values, some optional:
         * 
         *    0. creationDate: creation date long value (optional);
         *    1. creationUser: creation user name (optional);
         *    2. modificationDate: last modification date long value (optional);
         *    3. modificationUser: last modification user name (optional);
         *    4. unused;
         *    5. text in source locale;
         *    6. text in target locale;
         *    7...  "|" (optional) introducing metadata, followed by any
         *         repeatable sequence of name/value pairs where the name
         *         is a member of GlossaryField enumeration.
         */
        // @formatter:on

        String[] fields = new CsvLineParser(csvLine).parseLine();
        assertCsvLineFields(fields);

        int pos = -1;
        String id = Term.DEFAULT_ID;
        Date creationDate = null;
        String creationUser = null;
        Date modificationDate = null;
        String modificationUser = null;

        String source = fields[5];
        String target = fields[6];

        Map<GlossaryField, String> metadata = new HashMap<>();

        pos++;
        if (StringUtils.isNotEmpty(fields[pos])) {
            try {
                creationDate = new Date(Long.parseLong(fields[pos]));
            } catch (Exception e) {
                throw new TmParseException(String.format(Messages.getString("TxtTermBuilder.2"), source), e);
            }
        }
        pos++;
        if (StringUtils.isNotEmpty(fields[pos])) {
            creationUser = fields[pos];
        }
        pos++;
        if (StringUtils.isNotEmpty(fields[pos])) {
            try {
                modificationDate = new Date(Long.parseLong(fields[pos]));
            } catch (Exception e) {
                throw new TmParseException(String.format(Messages.getString("TxtTermBuilder.3"), source), e);
            }
        }
        pos++;
        if (StringUtils.isNotEmpty(fields[pos])) {
            modificationUser = fields[pos];
        }
        pos++;
        pos++;
        pos++;
        // position after the "|" which is optional. Hence we need to additionally check
        // if we are at the end of the array of fields.
        while (pos < fields.length && !METADATA_SEPARATOR.equals(fields[pos++])) {
            /* do nothing */ }

        int stop = fields.length - 2;
        for (int i = pos; i <= stop; i += 2) {
            metadata.put(GlossaryField.valueOf(GlossaryField.class, fields[i]),
                    NewLineHelper.unescapeNewLine(fields[i + 1]));
        }

        List<TermAttribute> sourceAttributes = new ArrayList<>();
        if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
            sourceAttributes.add(new TermAttribute(DEFAULT_ATTRIBUTE_TYPE, metadata.get(GlossaryField.DESCRIPTION)));
            metadata.remove(GlossaryField.DESCRIPTION);
        }
        return new Term(id, glossaryName, null, source, sourceLocale, target, targetLocale, creationUser, creationDate,
                modificationUser, modificationDate, metadata, sourceAttributes, null, null);
    }

    public static String buildWfLine(Document doc) {
        if (doc == null) {
            return StringUtils.EMPTY;
        }

        StringBuilder wfLine = new StringBuilder();
        wfLine.append(doc.get(GlossaryField.SOURCE.name()));
        wfLine.append(TAB);
        wfLine.append(doc.get(GlossaryField.TARGET.name()));
        wfLine.append(TAB);
        String desc = doc.get(GlossaryField.DESCRIPTION.name() + METADATA_SUFFIX);
        if (desc != null) {
            wfLine.append(desc);
        }
        wfLine.append(TAB);
        wfLine.append(TAB);
        String metadataId = doc.get(GlossaryField.ID.name() + METADATA_SUFFIX);
        if (metadataId != null) {
            wfLine.append(metadataId);
        }
        wfLine.append(TAB).append(TAB).append(WHITESPACE).append(WHITESPACE).append(TAB);
        return wfLine.toString();
    }

    public static String buildWfLine(Term term) {
        if (term == null) {
            return StringUtils.EMPTY;
        }

        StringBuilder wfLine = new StringBuilder();
        wfLine.append(normalize(term.getSource()));
        wfLine.append(TAB);
        wfLine.append(normalize(term.getTarget()));
        wfLine.append(TAB);
        Map<GlossaryField, String> metadata = term.getMetadata();
        if (MapUtils.isNotEmpty(metadata)) {
            String desc = metadata.get(GlossaryField.DESCRIPTION);
            if (desc != null) {
                wfLine.append(desc);
            }
        }
        wfLine.append(TAB);
        wfLine.append(TAB);
        if (MapUtils.isNotEmpty(metadata)) {
            String metadataId = metadata.get(GlossaryField.ID);
            if (metadataId != null) {
                wfLine.append(metadataId);
            }
        }
        wfLine.append(TAB).append(TAB).append(WHITESPACE).append(WHITESPACE).append(TAB);
        return wfLine.toString();
    }

    public static Map<GlossaryField, String> extractMetadata(String[] csvFields, int pos) throws TmParseException {
        Map<GlossaryField, String> metadata = new HashMap<>();
        while (pos < csvFields.length && !METADATA_SEPARATOR.equals(csvFields[pos++])) {
            /* do nothing */ }

        int stop = csvFields.length - 2;
        for (int i = pos; i <= stop; i += 2) {
            metadata.put(GlossaryField.valueOf(csvFields[i]), NewLineHelper.unescapeNewLine(csvFields[i + 1]));
        }
        return metadata;
    }

    private static void addBlacklistTermAttribute(String attribute, Locale locale, List<TermAttribute> attributes) {
        // The RS character separates the record fields: locale, attribute type
        // and attribute value, repeated for each attribute.
        if (attribute.indexOf(RS) >= 0) {
            String[] split = (String[]) IteratorUtils.toArray(Splitter.on(RS).split(attribute).iterator(),
                    String.class);
            if (split.length < 3) {
                return;
            }
            for (int i = 0; i + 2 < split.length; i += 3) {
                String localeCode = split[i];
                if (Locale.checkLocale(localeCode)) {
                    String type = split[i + 1];
                    String value = split[i + 2];
                    if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(value)
                            && localeCode.equals(locale.getCode())) {
                        attributes.add(new TermAttribute(type, value));
                    }
                }
            }
        }
    }

    private static void addBlacklistTermSuggestions(String metadataValue, List<String> suggestions) {
        // The RS character separates the suggestions.
        if (metadataValue.indexOf(RS) >= 0) {
            String[] split = (String[]) IteratorUtils.toArray(Splitter.on(RS).split(metadataValue).iterator(),
                    String.class);
            for (int i = 0; i < split.length; i++) {
                suggestions.add(split[i]);
            }
        } else if (StringUtils.isNotEmpty(metadataValue)) {
            suggestions.add(metadataValue);
        }
    }

    private static void addMetadata(CsvLineBuilder csvLineBuilder, Map<GlossaryField, String> metadata) {
        if (MapUtils.isNotEmpty(metadata)) {
            csvLineBuilder.addField(METADATA_SEPARATOR);
            for (Map.Entry<GlossaryField, String> entry : metadata.entrySet()) {
                csvLineBuilder.addField(entry.getKey().name());
                csvLineBuilder.addField(NewLineHelper.escapeNewLine(entry.getValue()));
            }
        }
    }

    private static void assertCsvLineFields(String[] fields) throws TmParseException {
        if (fields.length < 7) {
            throw new TmParseException(Messages.getString("TxtTermBuilder.8"));
        }
        if (StringUtils.isBlank(fields[5])) {
            throw new TmParseException(Messages.getString("TxtTermBuilder.9"));
        }
        if (StringUtils.isBlank(fields[6])) {
            throw new TmParseException(String.format(Messages.getString("TxtTermBuilder.10"), fields[5]));
        }
    }

    private static String normalize(String s) {
        String trimmed = RE_WHITESPACE.matcher(s).replaceAll(WHITESPACE);
        return trimmed.trim();
    }
}
