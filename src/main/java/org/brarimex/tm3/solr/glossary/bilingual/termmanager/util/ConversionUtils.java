package org.brarimex.tm3.solr.glossary.bilingual.termmanager.util;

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
import org.brarimex.tm3.solr.glossary.util.GlossaryConstants;

public class ConversionUtils {

    public static final String METADATA_SEPARATOR = "|";
    public static final String QUOTE = "\"";
    public static final String TAB = "\t";
    public static final String WHITESPACE = " ";
    private static final Pattern RE_WHITESPACE = Pattern.compile("[ \t\n\u000B\f\r\u00A0]+");

    public static void addTermAttribute(String attribute, Locale sourceLocale, Locale targetLocale,
            List<TermAttribute> sourceAttributes, List<TermAttribute> targetAttributes) {
        // Attributes are stored as locale/type/value triples
        if (attribute.indexOf(GlossaryConstants.RS) >= 0) {
            String[] split = (String[]) IteratorUtils.toArray(Splitter.on(GlossaryConstants.RS).split(attribute).iterator(),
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
        String[] fields = new CsvLineParser(csvLine).parseLine();

        int pos = -1;

        String id = fields[++pos];

        String creationUser = fields[++pos];
        String creationDateValue = fields[++pos];
        Date creationDate = null;
        if (StringUtils.isNotBlank(creationDateValue)) {
            creationDate = new Date(Long.parseLong(creationDateValue));
        }

        String modificationUser = fields[++pos];
        String modificationDateValue = fields[++pos];
        Date modificationDate = null;
        if (StringUtils.isNotBlank(modificationDateValue)) {
            modificationDate = new Date(Long.parseLong(modificationDateValue));
        }

        String termText = NewLineHelper.unescapeNewLine(fields[++pos]);
        Locale locale = Locale.makeLocale(fields[++pos]);

        String fuzzyValue = fields[++pos];
        Boolean fuzzy = null;
        if (StringUtils.isNotBlank(fuzzyValue)) {
            fuzzy = Boolean.parseBoolean(fuzzyValue);
        }

        Map<GlossaryField, String> metadata = extractMetadata(fields, ++pos);

        List<TermAttribute> attributes = new ArrayList<>();
        if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
            String metadataValue = metadata.get(GlossaryField.DESCRIPTION);
            addBlacklistTermAttribute(metadataValue, locale, attributes);
            metadata.remove(GlossaryField.DESCRIPTION);
        }

        List<String> suggestions = new ArrayList<>();
        if (metadata.containsKey(GlossaryField.BLACKLIST_SUGGESTIONS)) {
            String metadataValue = metadata.get(GlossaryField.BLACKLIST_SUGGESTIONS);
            addBlacklistTermSuggestions(metadataValue, suggestions);
            metadata.remove(GlossaryField.BLACKLIST_SUGGESTIONS);
        }

        BlacklistTerm term = new BlacklistTerm(termText, termText, suggestions.toArray(new String[suggestions.size()]),
                locale);

        term.setId(id);
        term.setFuzzy(fuzzy);
        term.setCreationUser(creationUser);
        term.setCreationDate(creationDate);
        term.setModificationUser(modificationUser);
        term.setModificationDate(modificationDate);

        return term;
    }

    public static String buildCsvLine(BlacklistTerm term) {
        if (term == null) {
            return "";
        }

        String id = term.getId();
        Date creationDate = term.getCreationDate();
        String creationUser = term.getCreationUser();
        Date modificationDate = term.getModificationDate();
        String modificationUser = term.getModificationUser();
        String termText = term.getText();
        Locale locale = term.getLocale();
        Boolean fuzzy = term.getFuzzy();

        CsvLineBuilder lineBuilder = new CsvLineBuilder();

        lineBuilder.addField(String.valueOf(id));
        lineBuilder.addField(creationUser);
        lineBuilder.addField(creationDate != null ? Long.toString(creationDate.getTime()) : null);
        lineBuilder.addField(modificationUser);
        lineBuilder.addField(modificationDate != null ? Long.toString(modificationDate.getTime()) : null);
        lineBuilder.addField(NewLineHelper.escapeNewLine(termText));
        lineBuilder.addField(locale.getCode());
        lineBuilder.addField(fuzzy != null ? String.valueOf(fuzzy) : null);

        return lineBuilder.toString();
    }

    public static String buildCsvLine(Term term) {
        if (term == null) {
            return "";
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

        CsvLineBuilder lineBuilder = new CsvLineBuilder();

        lineBuilder.addField(String.valueOf(id));
        lineBuilder.addField(creationUser);
        lineBuilder.addField(creationDate != null ? Long.toString(creationDate.getTime()) : null);
        lineBuilder.addField(modificationUser);
        lineBuilder.addField(modificationDate != null ? Long.toString(modificationDate.getTime()) : null);
        lineBuilder.addField(NewLineHelper.escapeNewLine(source));
        lineBuilder.addField(sourceLocale.getCode());
        lineBuilder.addField(NewLineHelper.escapeNewLine(target));
        lineBuilder.addField(targetLocale.getCode());
        lineBuilder.addField(fuzzy != null ? String.valueOf(fuzzy) : null);

        addMetadata(lineBuilder, metadata);

        // Build CSV line
        return lineBuilder.toString();
    }

    public static List<Locale> buildLocaleList(String csvLine) {
        if (StringUtils.isBlank(csvLine)) {
            return null;
        }
        List<Locale> locales = new ArrayList<>();
        String[] fields = new CsvLineParser(csvLine).parseLine();
        for (String field : fields) {
            locales.add(Locale.makeLocale(field));
        }
        return locales;
    }

    public static Term buildMigrationTerm(String wfLine, Locale sourceLocale, Locale targetLocale)
            throws TmParseException {
        if (StringUtils.isBlank(wfLine)) {
            return null;
        }

        String[] termFields = wfLine.split(TAB);
        if (termFields.length < 2) {
            throw new TmParseException(String.format(Messages.getString("ConversionUtils.1"), wfLine));
        }

        for (int i = 0; i < termFields.length; i++) {
            if ((termFields[i] != null) && (termFields[i].length() > 1) && termFields[i].startsWith(QUOTE)
                    && termFields[i].endsWith(QUOTE)) {
                termFields[i] = termFields[i].substring(1, termFields[i].length() - 1).replaceAll(QUOTE + QUOTE, QUOTE);
            }
        }

        Map<GlossaryField, String> metadataMap = new HashMap<>();
        List<TermAttribute> sourceAttributes = new ArrayList<>();

        if (termFields.length > 6) {
            metadataMap.put(GlossaryField.DESCRIPTION, termFields[6]);
        }
        if (termFields.length > 8) {
            metadataMap.put(GlossaryField.ID, termFields[8]);
        }

        Term term = new Term(termFields[0], sourceLocale, termFields[1], targetLocale, metadataMap, sourceAttributes,
                null);
        term.setCreationDate(new Date(Long.valueOf(termFields[2])));
        term.setCreationUser(termFields[3]);
        term.setModificationDate(new Date(Long.valueOf(termFields[4])));
        term.setModificationUser(termFields[5]);

        return term;
    }

    public static String buildMigrationWfLine(Term term) {
        if (term == null) {
            return "";
        }
        StringBuilder line = new StringBuilder();
        line.append(normalize(term.getSource()));
        line.append(TAB);
        line.append(normalize(term.getTarget()));
        line.append(TAB);
        line.append(term.getCreationDate() != null ? term.getCreationDate().getTime() : System.currentTimeMillis());
        line.append(TAB);
        line.append(StringUtils.defaultIfEmpty(term.getCreationUser(), System.getProperty("user.name")));
        line.append(TAB);
        line.append(
                term.getModificationDate() != null ? term.getModificationDate().getTime() : System.currentTimeMillis());
        line.append(TAB);
        line.append(StringUtils.defaultIfEmpty(term.getModificationUser(), System.getProperty("user.name")));
        line.append(TAB);
        Map<GlossaryField, String> metadata = term.getMetadata();
        if (MapUtils.isNotEmpty(metadata)) {
            String description = metadata.get(GlossaryField.DESCRIPTION);
            if (description != null) {
                line.append(description);
            }
        }
        line.append(TAB);
        line.append(TAB);
        if (MapUtils.isNotEmpty(metadata)) {
            String serverId = metadata.get(GlossaryField.ID);
            if (serverId != null) {
                line.append(serverId);
            }
        }
        line.append(TAB);
        line.append(TAB);
        line.append(" ");
        line.append(" ");
        line.append(TAB);
        return line.toString();
    }

    public static Map<String, String> buildSegmentMap(String segments) {
        if (StringUtils.isEmpty(segments)) {
            return null;
        }

        Map<String, String> segmentMap = new LinkedHashMap<String, String>();

        char equalsChar = '=';

        if (segments.indexOf(GlossaryConstants.RS) >= 0) {
            for (String segment : Splitter.on(GlossaryConstants.RS).split(segments)) {
                if (segment.indexOf(equalsChar) >= 0) {
                    Iterator<String> segmentIterator = Splitter.on(equalsChar).limit(2).split(segment).iterator();
                    segmentMap.put(segmentIterator.next(), segmentIterator.next());
                }
            }
        } else if (segments.indexOf(equalsChar) >= 0) {
            Iterator<String> segmentIterator = Splitter.on(equalsChar).limit(2).split(segments).iterator();
            segmentMap.put(segmentIterator.next(), segmentIterator.next());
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
        String creationDateValue = fields[++pos];
        Date creationDate = null;
        if (StringUtils.isNotBlank(creationDateValue)) {
            creationDate = new Date(Long.parseLong(creationDateValue));
        }

        String modificationUser = fields[++pos];
        String modificationDateValue = fields[++pos];
        Date modificationDate = null;
        if (StringUtils.isNotBlank(modificationDateValue)) {
            modificationDate = new Date(Long.parseLong(modificationDateValue));
        }

        String source = NewLineHelper.unescapeNewLine(fields[++pos]);
        Locale sourceLocale = Locale.makeLocale(fields[++pos]);
        String target = NewLineHelper.unescapeNewLine(fields[++pos]);
        Locale targetLocale = Locale.makeLocale(fields[++pos]);

        String fuzzyValue = fields[++pos];
        Boolean fuzzy = null;
        if (StringUtils.isNotBlank(fuzzyValue)) {
            fuzzy = Boolean.parseBoolean(fuzzyValue);
        }

        Map<GlossaryField, String> metadata = extractMetadata(fields, ++pos);

        List<TermAttribute> sourceAttributes = new ArrayList<TermAttribute>();
        List<TermAttribute> targetAttributes = new ArrayList<TermAttribute>();
        if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
            String metadataValue = metadata.get(GlossaryField.DESCRIPTION);
            addTermAttribute(metadataValue, sourceLocale, targetLocale, sourceAttributes, targetAttributes);
            metadata.remove(GlossaryField.DESCRIPTION);
        }

        Term term = null;
        if (targetSearch) {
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
        String[] termFields = wfLine.split(TAB);
        if (termFields.length < 2) {
            throw new TmParseException(String.format(Messages.getString("ConversionUtils.1"), wfLine));
        }
        if (termFields.length > 7) {
            return buildMigrationTerm(wfLine, sourceLocale, targetLocale);
        }

        for (int i = 0; i < termFields.length; i++) {
            if ((termFields[i] != null) && (termFields[i].length() > 1) && termFields[i].startsWith(QUOTE)
                    && termFields[i].endsWith(QUOTE)) {
                termFields[i] = termFields[i].substring(1, termFields[i].length() - 1).replaceAll(QUOTE + QUOTE, QUOTE);
            }
        }

        Map<GlossaryField, String> metadataMap = new HashMap<>();
        List<TermAttribute> sourceAttributes = new ArrayList<>();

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

        // Parse creation date
        if (StringUtils.isNotEmpty(fields[++pos])) {
            try {
                creationDate = new Date(Long.parseLong(fields[pos]));
            } catch (Exception e) {
                throw new TmParseException(String.format(Messages.getString("ConversionUtils.2"), source), e);
            }
        }

        // Parse creation user
        if (StringUtils.isNotEmpty(fields[++pos])) {
            creationUser = fields[pos];
        }

        // Parse modification date
        if (StringUtils.isNotEmpty(fields[++pos])) {
            try {
                modificationDate = new Date(Long.parseLong(fields[pos]));
            } catch (Exception e) {
                throw new TmParseException(String.format(Messages.getString("ConversionUtils.3"), source), e);
            }
        }

        // Parse modification user
        if (StringUtils.isNotEmpty(fields[++pos])) {
            modificationUser = fields[pos];
        }

        pos += 2;

        ++pos;

        // Locate the metadata index
        while ((pos < fields.length) && !METADATA_SEPARATOR.equals(fields[pos++])) {
        }

        // Parse metadata
        for (int i = pos, length = fields.length - 2; i <= length; i += 2) {
            metadata.put(GlossaryField.valueOf(fields[i]), NewLineHelper.unescapeNewLine(fields[i + 1]));
        }

        List<TermAttribute> sourceAttributes = new ArrayList<>();
        if (metadata.containsKey(GlossaryField.DESCRIPTION)) {
            sourceAttributes.add(new TermAttribute("definition", metadata.get(GlossaryField.DESCRIPTION)));
            metadata.remove(GlossaryField.DESCRIPTION);
        }

        return new Term(id, glossaryName, null, source, sourceLocale, target, targetLocale, creationUser, creationDate,
                modificationUser, modificationDate, metadata, sourceAttributes, null, null);
    }

    public static String buildWfLine(Document doc) {
        if (doc == null) {
            return "";
        }
        StringBuilder line = new StringBuilder();
        line.append(doc.get(GlossaryField.SOURCE.name()));
        line.append(TAB);
        line.append(doc.get(GlossaryField.TARGET.name()));
        line.append(TAB);
        String description = doc.get(GlossaryField.DESCRIPTION.name() + "_METADATA");
        if (description != null) {
            line.append(description);
        }
        line.append(TAB);
        line.append(TAB);
        String serverId = doc.get(GlossaryField.ID.name() + "_METADATA");
        if (serverId != null) {
            line.append(serverId);
        }
        line.append(TAB);
        line.append(TAB);
        line.append(" ");
        line.append(" ");
        line.append(TAB);
        return line.toString();
    }

    public static String buildWfLine(Term term) {
        if (term == null) {
            return "";
        }
        StringBuilder line = new StringBuilder();
        line.append(normalize(term.getSource()));
        line.append(TAB);
        line.append(normalize(term.getTarget()));
        line.append(TAB);
        Map<GlossaryField, String> metadata = term.getMetadata();
        if (MapUtils.isNotEmpty(metadata)) {
            String description = metadata.get(GlossaryField.DESCRIPTION);
            if (description != null) {
                line.append(description);
            }
        }
        line.append(TAB);
        line.append(TAB);
        if (MapUtils.isNotEmpty(metadata)) {
            String serverId = metadata.get(GlossaryField.ID);
            if (serverId != null) {
                line.append(serverId);
            }
        }
        line.append(TAB);
        line.append(TAB);
        line.append(" ");
        line.append(" ");
        line.append(TAB);
        return line.toString();
    }

    public static Map<GlossaryField, String> extractMetadata(String[] csvFields, int pos) throws TmParseException {
        Map<GlossaryField, String> metadata = new HashMap<GlossaryField, String>();

        // Locate the metadata index
        while ((pos < csvFields.length) && !METADATA_SEPARATOR.equals(csvFields[pos++])) {
        }

        // Parse metadata
        for (int i = pos, length = csvFields.length - 2; i <= length; i += 2) {
            metadata.put(GlossaryField.valueOf(csvFields[i]), NewLineHelper.unescapeNewLine(csvFields[i + 1]));
        }

        return metadata;
    }

    private static void addBlacklistTermAttribute(String attribute, Locale locale, List<TermAttribute> attributes) {
        // Attributes are stored as locale/type/value triples
        if (attribute.indexOf(GlossaryConstants.RS) >= 0) {
            String[] split = (String[]) IteratorUtils.toArray(Splitter.on(GlossaryConstants.RS).split(attribute).iterator(),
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
                        if (localeCode.equals(locale.getCode())) {
                            attributes.add(new TermAttribute(type, value));
                        }
                    }
                }
            }
        }
    }

    private static void addBlacklistTermSuggestions(String metadataValue, List<String> suggestions) {
        if (metadataValue.indexOf(GlossaryConstants.RS) >= 0) {
            String[] split = (String[]) IteratorUtils.toArray(
                    Splitter.on(GlossaryConstants.RS).split(metadataValue).iterator(), String.class);
            for (int i = 0; i < split.length; i++) {
                suggestions.add(split[i]);
            }
        } else if (StringUtils.isNotEmpty(metadataValue)) {
            suggestions.add(metadataValue);
        }
    }

    private static void addMetadata(CsvLineBuilder lineBuilder, Map<GlossaryField, String> metadata) {
        if (MapUtils.isNotEmpty(metadata)) {
            lineBuilder.addField(METADATA_SEPARATOR);
            for (Map.Entry<GlossaryField, String> entry : metadata.entrySet()) {
                lineBuilder.addField(entry.getKey().name());
                lineBuilder.addField(NewLineHelper.escapeNewLine(entry.getValue()));
            }
        }
    }

    private static void assertCsvLineFields(String[] fields) throws TmParseException {
        if (fields.length < 7) {
            throw new TmParseException(Messages.getString("ConversionUtils.8"));
        }
        if (StringUtils.isBlank(fields[5])) {
            throw new TmParseException(Messages.getString("ConversionUtils.9"));
        }
        if (StringUtils.isBlank(fields[6])) {
            throw new TmParseException(String.format(Messages.getString("ConversionUtils.10"), fields[5]));
        }
    }

    private static String normalize(String text) {
        String result = RE_WHITESPACE.matcher(text).replaceAll(WHITESPACE);

        return result.trim();
    }
}
