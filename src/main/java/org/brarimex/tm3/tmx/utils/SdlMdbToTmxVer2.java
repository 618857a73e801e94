/*
 * Converts SDLx translation memories stored as Access .mdb databases into TMX 1.4 files, writing
 * one output file per database. main2 parses the options, expands its arguments to .mdb files and
 * gives each file to a fresh converter's convert method, which detects the schema from the table
 * names and converts only the TMMain schema. On that path, languages, attribute texts, attribute
 * links and dates are first read into instance maps keyed by TranslationID. readTUs then groups
 * TMMain rows into source/target units and looks up creation date, user and source file in those
 * maps, so the read methods must run before it. writeWfTus writes each unit to dbname + ".tmx",
 * turning inline tags into bpt/ept/it/ph elements.
 */
package org.brarimex.tm3.tmx.utils;

import com.healthmarketscience.jackcess.Cursor;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.DateTimeType;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

/**
 * An instance holds the state of one conversion: m_languages and m_tus are never cleared, so
 * reusing an instance would carry languages and units over from an earlier database.
 */
public class SdlMdbToTmxVer2 {
    /**
     * One translation unit assembled by readTUs from all TMMain rows that share a TranslationID;
     * source and target are the concatenated fragments, still holding SDLx entities and tags.
     */
    private static class SdlxTU {
        Integer id;
        Date creationDate;
        String creationUser;
        String sourceFile;
        String source;
        String target;
    }

    /**
     * Classification chosen by getTagType: BPT/EPT when the tag's counterpart occurs in the same
     * segment, IT_START/IT_END when it does not, PH for self-closing tags.
     */
    private static enum TmxTagType {
        BPT, EPT, IT_START, IT_END, PH;
    }

    // supported SDLx schemas
    private static final int SCHEMA_UNKNOWN = 0;
    /**
     * Codes returned by detectSchema; convert converts only SCHEMA_TMTABLE and merely reports the
     * others.
     */
    private static final int SCHEMA_TMTABLE = 1;
    private static final int SCHEMA_MULTITABLE = 2;
    private static final int SCHEMA_GLOSSARY = 3;

    /**
     * Non-greedy, so each tag is matched on its own: "<b>x</b>" yields "<b>" and "</b>" rather
     * than the whole string.
     */
    private static Pattern s_sdlxTagPattern = Pattern.compile("<.*?>");
    /**
     * Matches "&" up to the nearest ";" with no space in between; it is used after decoding to
     * find entities sdlDecode did not replace.
     */
    private static Pattern s_xmlEntityPattern = Pattern.compile("&[^ ]*?;");
    /**
     * The first run of digits in a tag becomes its i attribute, e.g. "<x id=12>" gives 12.
     */
    private static Pattern s_numberPattern = Pattern.compile("\\d+");

    // attribute field IDs
    private static Integer FIELD_CREATED = 1;
    /**
     * FieldID values as stored in TMAttributeValues and TMDateValues; CREATEDBY and SOURCEFILE
     * resolve through m_attributes, while CREATED is looked up among the dates.
     */
    private static Integer FIELD_CREATEDBY = 2;
    private static Integer FIELD_LASTUSED = 3;
    private static Integer FIELD_MODIFIED = 4;
    private static Integer FIELD_MODIFIEDBY = 5;
    private static Integer FIELD_CONTEXT = 6;
    private static Integer FIELD_SOURCEFILE = 7;
    private static Integer FIELD_USAGECOUNT = 8;

    /**
     * LCID to language code, filled by readLanguages; its size decides whether convertNewSchema
     * writes anything.
     */
    private HashMap<Integer, String> m_languages = new HashMap<Integer, String>();
    /**
     * Keyed "fieldId-valueId", e.g. FieldID 2 with ValueID 7 is "2-7", giving the attribute text
     * such as a user name.
     */
    private HashMap<String, String> m_attributes = new HashMap<String, String>();
    /**
     * TranslationID to (FieldID to ValueID); the ValueID is turned into text through m_attributes.
     */
    private HashMap<Integer, HashMap<Integer, Integer>> m_attributeValues =
            new HashMap<Integer, HashMap<Integer, Integer>>();
    /**
     * TranslationID to (FieldID to date), read from TMDateValues.
     */
    private HashMap<Integer, HashMap<Integer, Date>> m_dateValues =
            new HashMap<Integer, HashMap<Integer, Date>>();
    private HashMap<Integer, String> m_stringValues =
            new HashMap<Integer, String>();
    private HashMap<Integer, Integer> m_numberValues =
            new HashMap<Integer, Integer>();
    private HashMap<String, String> m_fields =
            new HashMap<String, String>();
    /**
     * "Version.SubVersion" from the first TMSystem row; it is only logged.
     */
    private String version;
    /**
     * First and second LCID in TMLanguages iteration order; readTUs sends each row to source or
     * target by comparing its LCID with these.
     */
    private Integer srcLcid;
    private Integer trgLcid;
    /**
     * Codes paired with srcLcid and trgLcid; sourceLocale also becomes the upper-cased header
     * srclang, so it must be set before startOutputFile.
     */
    private String sourceLocale;
    private String targetLocale;
    /**
     * Units with a non-blank target, collected by readTUs and written by writeWfTus.
     */
    private ArrayList<SdlxTU> m_tus = new ArrayList<SdlxTU>();
    /**
     * Open only between startOutputFile and closeOutputFile.
     */
    private PrintWriter m_writer;
    /**
     * Fallback creation date for units without a stored one: the time this converter was created.
     */
    private Date now = new Date();
    private boolean debug = false;

    public static void main(String[] argv) {
        System.exit(main2(argv));
    }
    /**
     * Returns -1 for help, an unknown option or no .mdb files, 1 on the first failure, and 0
     * otherwise; a failure stops the remaining files. Names that do not exist or are directories
     * are skipped without a message.
     */
    public static int main2(String[] argv) {
        boolean debug = false;
        Arguments getopt = new Arguments();
        getopt.setUsage(new String[] {
            "Usage: SdlMdbToTmx tm.mdb [files.mdb ...]",
            "",
            "Converts SDLx TMs (.mdb format) to TMX.",
            "",
            "Options:",
            "\t-d: debug flag",
            "\t-h: show this help.",
            ""
        });
        getopt.parseArgumentTokens(argv, new char[0]);
        for (int option; (option = getopt.getArguments()) != -1; ) {
            switch (option) {
                case 'd':
                    debug = true;
                    break;
                case 'h':
                default:
                    // -h takes the same usage path as an unknown option but without the error
                    // line; both return -1.
                    if (option != 'h') {
                        System.err.println("Unrecognized option -" + (char) option + ".\n");
                    }
                    getopt.printUsage();
                    return -1;
            }
        }
        List<String> fileNames = getopt.getAllFiles();
        fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {"mdb"} );
        if (fileNames.size() == 0) {
            System.err.println("No MDB files found.\n");
            getopt.printUsage();
            return -1;
        } else {
            try {
                for (String fileName : fileNames) {
                    // A new converter per file keeps maps and units from one database out of the
                    // next.
                    SdlMdbToTmxVer2 converter = new SdlMdbToTmxVer2();
                    converter.debug = debug;
                    File file = new File(fileName);
                    if (file.exists() && !file.isDirectory()) {
                        try {
                            converter.convert(fileName);
                        } catch (IOException ex) {
                            System.err.println("Conversion of " + fileName + " failed: " + ex.getMessage());
                            // An IOException in one file ends the run, so later files are not
                            // converted.
                            return 1;
                        }
                    }
                }
                return 0;
            } catch (Throwable ex) {
                System.err.println(ex.getMessage());
                ex.printStackTrace();
                return 1;
            }
        }
    }
    public void debug(String message) {
        if (debug) {
            System.err.println(message);
        }
    }
    public void warn(String message) {
        System.err.println(message);
    }
    /**
     * Only the first TMSystem row is read; with an empty table version stays null.
     */
    private void checkVersion(Database db, String dbname) throws IOException {
        Table table = db.getTable("TMSystem");
        Iterator<Row> it = table.iterator();
        if (it.hasNext()) {
            Row row = it.next();
            version = row.getInt("Version") + "." + row.getInt("SubVersion");
            debug("TM " + dbname + " has version " + version);
        }
    }
    /**
     * The first row becomes the source language and the second the target; further rows are
     * recorded in m_languages but never used to route text. Because the map is keyed by LCID, a
     * repeated LCID is counted once.
     */
    private void readLanguages(Database db, String dbname) throws IOException {
        boolean haveSrc = false;
        boolean haveTrg = false;
        Table table = db.getTable("TMLanguages");
        for (Row row : table) {
            Integer lcid = row.getInt("LCID");
            String languageCode = row.getString("LangCode");
            m_languages.put(lcid, languageCode);
            if (!haveSrc) {
                srcLcid = lcid;
                sourceLocale = languageCode;
                haveSrc = true;
            } else if (!haveTrg) {
                trgLcid = lcid;
                targetLocale = languageCode;
                haveTrg = true;
            }
        }
        debug("read " + m_languages.size() + " languages: " + m_languages);
        debug("using source=" + srcLcid + ", target=" + trgLcid);
        // convertNewSchema repeats this check after reading and refuses to write when the count is
        // not 2.
        if (m_languages.size() != 2) {
            warn("WARNING: language count is " + m_languages.size() + " (expected 2)");
            warn(String.valueOf(m_languages));
        }
    }
    private void readAttributes(Database db, String dbname) throws IOException {
        m_attributes.clear();
        Table table = db.getTable("TMAttributes");
        for (Row row : table) {
            Integer fieldId = row.getInt("FieldID");
            Integer valueId = row.getInt("ValueID");
            String value = row.getString("AttributeValue");
            m_attributes.put(fieldId + "-" + valueId, value);
        }
        debug("read " + m_attributes.size() + " attributes");
    }
    /**
     * Builds one field map per translation; a later row for the same translation and field
     * overwrites the earlier ValueID, so one value per field survives.
     */
    private void readAttributeValues(Database db, String dbname) throws IOException {
        m_attributeValues.clear();
        int count = 0;
        Table table = db.getTable("TMAttributeValues");
        for (Row row : table) {
            ++count;
            Integer transId = row.getInt("TranslationID");
            Integer fieldId = row.getInt("FieldID");
            Integer valueId = row.getInt("ValueID");
            HashMap<Integer, Integer> fields = m_attributeValues.get(transId);
            if (fields == null) {
                fields = new HashMap<Integer, Integer>();
                m_attributeValues.put(transId, fields);
            }
            fields.put(fieldId, valueId);
        }
        // count is the number of rows read, while the map size is the number of distinct
        // translations.
        debug("read " + count + " attribute relations (for " + m_attributeValues.size() + " TUs)");
    }
    private void readDateValues(Database db, String dbname) throws IOException {
        m_dateValues.clear();
        Table table = db.getTable("TMDateValues");
        for (Row row : table) {
            Integer transId = row.getInt("TranslationID");
            Integer fieldId = row.getInt("FieldID");
            Date value = row.getDate("DateValue");
            HashMap<Integer, Date> fields = m_dateValues.get(transId);
            if (fields == null) {
                fields = new HashMap<Integer, Date>();
                m_dateValues.put(transId, fields);
            }
            fields.put(fieldId, value);
        }
        // This size counts translations that have dates, not date rows.
        debug("read " + m_dateValues.size() + " dates");
    }
    /**
     * Two-step lookup: TranslationID gives the CREATEDBY ValueID, which gives the name in
     * m_attributes. It returns null with a warning when either step fails, and createTmxTu then
     * writes "SYSTEM".
     */
    private String getCreationUser(Integer id) {
        String result = null;
        HashMap<Integer, Integer> map = m_attributeValues.get(id);
        if (map != null) {
            Integer valueId = map.get(FIELD_CREATEDBY);
            if (valueId != null) {
                result = m_attributes.get(FIELD_CREATEDBY + "-" + valueId);
            }
        }
        if (result == null) {
            warn("WARNING: creation user not found for ID " + id);
        }
        return result;
    }
    private String getCreationUserFromOldSchema(Database db, String dbname, String locale, String translationId) throws IOException {
        Table table = db.getTable("TMAUX_" + locale);
        Cursor cursor = CursorBuilder.createCursor(table);
        boolean found = cursor.findFirstRow(Collections.singletonMap("TranslationID", translationId));
        if (found) {
            return cursor.getCurrentRow().getString("CreatedUserID");
        }
        return null;
    }
    /**
     * Returns the instance's "now" instead of null when no CREATED date exists, so createTmxTu
     * receives a date whenever the lookup fails.
     */
    private Date getCreationDate(Integer id) {
        Date result = null;
        HashMap<Integer, Date> map = m_dateValues.get(id);
        if (map != null) {
            Date date = map.get(FIELD_CREATED);
            if (date != null) {
                result = date;
            }
        }
        if (result == null) {
            warn("WARNING: creation date not found for ID " + id);
            return now;
        } else {
            return result;
        }
    }
    private Date getCreationDateFromOldSchema(Database db, String dbname, String locale, String translationId) throws IOException {
        Table table = db.getTable("TMAUX_" + locale);
        Cursor cursor = CursorBuilder.createCursor(table);
        boolean found = cursor.findFirstRow(Collections.singletonMap("TranslationID", translationId));
        if (found) {
            return cursor.getCurrentRow().getDate("Created");
        }
        return null;
    }
    /**
     * Same lookup as getCreationUser, but for the source file and without a warning; null means
     * createTmxTu adds no source-file prop.
     */
    private String getFilename(Integer id) {
        String result = null;
        HashMap<Integer, Integer> map = m_attributeValues.get(id);
        if (map != null) {
            Integer valueId = map.get(FIELD_SOURCEFILE);
            if (valueId != null) {
                result = m_attributes.get(FIELD_SOURCEFILE + "-" + valueId);
            }
        }
        return result;
    }
    /**
     * Null fragments are skipped, and an empty list gives "".
     */
    private String concatenate(ArrayList<String> strings) {
        StringBuffer result = new StringBuffer();
        for (String string : strings) {
            if (string != null) {
                result.append(string);
            }
        }
        return result.toString();
    }
    @SuppressWarnings("rawtypes")
    private int detectSchema(Database db, String dbname) throws IOException {
        Set<String> tables = db.getTableNames();
        if (tables.contains("mtSystem")) {
            return SCHEMA_GLOSSARY;
        } else if (tables.contains("TMMain")) {
            return SCHEMA_TMTABLE;
        } else if (tables.contains("TMSystem") && tables.contains("TMLanguages")) {
            Table table = db.getTable("TMSystem");
            Iterator<Row> it = table.iterator();
            if (it.hasNext()) {
                Row row = it.next();
                version = row.getInt("Version") + "." + row.getInt("SubVersion");
                warn("TM " + dbname + " has version " + version);
            }
            table = db.getTable("TMLanguages");
            it = table.iterator();
            while (it.hasNext())
            {
                Row row = it.next();
                // Hyphens become underscores, e.g. Lang "en-US" requires a table "TMData_en_US";
                // one missing table makes the schema unknown.
                String langTable = "TMData_" + row.getString("Lang").replace("-", "_");
                if (!tables.contains(langTable)) return SCHEMA_UNKNOWN;
            }
            return SCHEMA_MULTITABLE;
        } else {
            return SCHEMA_UNKNOWN;
        }
    }

    /**
     * Loads every TMMain row into memory, sorts them and walks them once, closing a unit each time
     * TranslationID changes.
     */
    private void readTUs(Database db, String dbname) throws IOException {
        ArrayList<Row> rows = new ArrayList<Row>();
        Table table = db.getTable("TMMain");
        for (Row row : table) {
            rows.add(row);
        }
        // Sorting brings all rows of one translation together and orders fragments by text
        // section, then LangIndex, so concatenation rebuilds each side in sequence.
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row o1, Row o2) {
                // return by TranslationID, LCID, TextSectionID, then LangIndex
                Integer translationId1 = o1.getInt("TranslationID");
                Integer translationId2 = o2.getInt("TranslationID");
                // Each key is compared by subtraction; a negative, zero or positive difference
                // gives the order, e.g. IDs 5 and 9 give -4.
                Integer rc = translationId1 - translationId2;
                if (rc != 0) return rc;
                Integer LCID1 = o1.getInt("LCID");
                Integer LCID2 = o2.getInt("LCID");
                rc = LCID1 - LCID2;
                if (rc != 0) return rc;
                Integer textSectionID1 = o1.getInt("TextSectionID");
                Integer textSectionID2 = o2.getInt("TextSectionID");
                rc = textSectionID1 - textSectionID2;
                if (rc != 0) return rc;
                Integer LangIndex1 = o1.getInt("LangIndex");
                Integer LangIndex2 = o2.getInt("LangIndex");
                rc = LangIndex1 - LangIndex2;
                if (rc != 0) return rc;
                return 0;
            }
        });
        // prevId is null only before the first row, so no empty unit is flushed at the start.
        Integer prevId = null;
        ArrayList<String> source = new ArrayList<String>();
        ArrayList<String> target = new ArrayList<String>();
        for (Row row : rows) {
            Integer id = row.getInt("TranslationID");
            if (prevId != null && !prevId.equals(id)) {
                SdlxTU tu = new SdlxTU();
                tu.id = prevId;
                tu.creationDate = getCreationDate(prevId);
                tu.creationUser = getCreationUser(prevId);
                tu.sourceFile = getFilename(prevId);
                tu.source = concatenate(source);
                tu.target = concatenate(target);
                // Units with a blank target are dropped; a blank source is kept.
                if (StringUtils.isNotBlank(tu.target)) m_tus.add(tu);
                // Cleared after each flush so the next translation starts with empty fragment
                // lists.
                source.clear();
                target.clear();
            }
            prevId = id;
            String text = row.getString("TextString");
            Integer lcid = row.getInt("LCID");
            // Rows in any LCID other than the chosen two are ignored.
            if (lcid.equals(srcLcid)) {
                source.add(text);
            } else if (lcid.equals(trgLcid)) {
                target.add(text);
            }
        }
        // The last group has no following ID change, so it is flushed here; when TMMain is empty
        // prevId stays null and nothing is added.
        if (prevId != null) {
            SdlxTU tu = new SdlxTU();
            tu.id = prevId;
            tu.creationDate = getCreationDate(prevId);
            tu.creationUser = getCreationUser(prevId);
            tu.sourceFile = getFilename(prevId);
            tu.source = concatenate(source);
            tu.target = concatenate(target);
            if (StringUtils.isNotBlank(tu.target)) m_tus.add(tu);
        }
        debug("read " + m_tus.size() + " TUs");
    }

    @SuppressWarnings("unused")
    private HashMap<String, ArrayList<SdlxTU>> processMultiTableSchema(Database db, String dbname) throws IOException {
        ArrayList<String> tloc = new ArrayList<String>();
        ArrayList<String> tlocLang = new ArrayList<String>();
        Hashtable<String, HashMap<String, Integer>> aux = new Hashtable<String, HashMap<String, Integer>>();

        // the multi-table schema is not read, so no TUs are collected
        return new HashMap<String, ArrayList<SdlxTU>>();
    }

    /**
     * The output is dbname + ".tmx" next to the database, written as UTF-8 to match the XML
     * declaration. sourceLocale must be set beforehand, as calling toUpperCase on null would
     * throw.
     */
    public void startOutputFile(String dbname) throws IOException {
        String filename = dbname + ".tmx";
        debug("Writing to file " + filename);
        m_writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filename)), "UTF8"));
        m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

        TmxHeader tmxHeader = new TmxHeader();
        tmxHeader.setTmxVersion("1.4");
        tmxHeader.setSourceLang(sourceLocale.toUpperCase(Locale.ROOT));
        tmxHeader.setAdminLang("EN-US");

        tmxHeader.setCreationTool("TDC SdlMdbToTmx");
        tmxHeader.setCreationToolVersion("1.0");
        tmxHeader.setSegmentationType("sentence");

        tmxHeader.setDatatype("unknown");
        tmxHeader.setOriginalFormat("sdlxTM");

        // Order: TMX declaration, tmx start element, header, then body; closeOutputFile closes
        // body and tmx.
        m_writer.println(tmxHeader.getTmxDeclaration());
        m_writer.println(tmxHeader.getTmxXml());
        m_writer.println(tmxHeader.getHeaderXml());

        m_writer.println("<body>");
    }

    /**
     * Closing the PrintWriter flushes the buffered stream and closes the file; PrintWriter reports
     * write errors through checkError rather than by throwing.
     */
    public void closeOutputFile() throws IOException {
        m_writer.println("</body>");
        m_writer.println("</tmx>");
        m_writer.close();
    }

    /**
     * Each unit's XML goes on its own line inside body.
     */
    public void writeEntry(Tu tu) throws IOException {
        m_writer.println(tu.getXml());
    }

    /**
     * "&amp;" is replaced last so that "&amp;lt;" becomes the literal text "&lt;" and not "<". Any
     * "&...;" sequence left afterwards is kept as text and only reported.
     */
    private String sdlDecode(String text) {
        String result = text
            .replaceAll("&lt;", "<")
            .replaceAll("&gt;", ">")
            .replaceAll("&nbsp;", "\u00A0")
            .replaceAll("&amp;", "&")
        ;
        // The result is XML-escaped afterwards by xmlEncode, so a leftover "&quot;" appears in the
        // TMX as "&amp;quot;", i.e. as literal text.
        if (s_xmlEntityPattern.matcher(result).find()) {
            warn("WARNING: Entity found in:\n" + result + "\nOriginal text:\n" + text);
        }
        return result;
    }

    /**
     * "&" must be escaped first, or the "&" in the "&lt;" and "&gt;" produced here would be
     * escaped again. None of these patterns contains a regex metacharacter, so replaceAll acts as
     * a plain replacement.
     */
    private String xmlEncode(String text) {
        // Example: "a<b & c" becomes "a&lt;b &amp; c"; quotes are left unchanged.
        return text
            .replaceAll("&", "&amp;")
            .replaceAll("<", "&lt;")
            .replaceAll(">", "&gt;")
        ;
    }

    /**
     * Builds a TMX tu whose id is the TranslationID, with creation user (or "SYSTEM"), creation
     * date and a usage count fixed at 0. The caller must pass segments that are already
     * XML-escaped, as they are wrapped in seg as given. A source-file prop is added only to the
     * target tuv, and only when the file name is not blank.
     */
    private Tu createTmxTu(SdlxTU sdlTu, String tmxSource, String tmxTarget) {
        Tu tu = new Tu(String.valueOf(sdlTu.id));
        tu.setCreationId(sdlTu.creationUser != null ? sdlTu.creationUser : "SYSTEM");
        tu.setCreationDate(UTC.valueOfNoSeparators(sdlTu.creationDate));
        tu.setUsageCount(String.valueOf(0));
        tu.setSrclang(sourceLocale);

        Tuv srctuv = new Tuv(sourceLocale);
        srctuv.setSegment("<seg>"+tmxSource+"</seg>");
        tu.addTuv(srctuv);

        Tuv trgtuv = new Tuv(targetLocale);
        trgtuv.setSegment("<seg>"+tmxTarget+"</seg>");
        tu.addTuv(trgtuv);

        if (!(StringUtils.isBlank(sdlTu.sourceFile))) {
            trgtuv.addProp("<prop type=\"x-ALS:Source File\">"+xmlEncode(sdlTu.sourceFile)+"</prop>");
        }
        return tu;
    }

    /**
     * Pairs tags by searching the whole segment for the counterpart text. For example, "</b>" is
     * EPT when "<b>" occurs, and "<b>" is BPT when "</b>" occurs. An opening tag with attributes
     * such as "<cf size=2>" looks for "</cf size=2>", finds none and becomes IT_START.
     */
    private TmxTagType getTagType(String tag, String source) {
        if (tag.endsWith("/>")) {
            return TmxTagType.PH;
        } else if (tag.startsWith("</")) {
            String bpt = "<" + tag.substring(2);
            if (source.indexOf(bpt) >= 0) {
                return TmxTagType.EPT;
            } else {
                return TmxTagType.IT_END;
            }
        } else {
            String ept = "</" + tag.substring(1);
            if (source.indexOf(ept) >= 0) {
                return TmxTagType.BPT;
            } else {
                return TmxTagType.IT_START;
            }
        }
    }
    /**
     * Returns the first number in the tag, or 0 with a warning when there is none, e.g. "<b>"
     * gives 0.
     */
    private int getIAttr(String tag) {
        Matcher matcher = s_numberPattern.matcher(tag);
        if (matcher.find()) {
            String number = matcher.group();
            return Integer.parseInt(number);
        } else {
            warn("Tag did not contain a number: " + tag);
            return 0;
        }
    }

    /**
     * For each unit, rebuilds source and target separately. Text between tags is decoded from SDLx
     * entities and re-encoded for XML, and each tag is XML-escaped and wrapped in its TMX element.
     * x counts tags from 1 within one segment, and i comes from the digits in the tag. The finally
     * block terminates the file even when a unit fails part-way.
     */
    private void writeWfTus(String dbname) throws IOException {
        startOutputFile(dbname);
        try {
            for (SdlxTU tu : m_tus) {
                String source = tu.source;
                String target = tu.target;

                StringBuffer newSource = new StringBuffer();
                StringBuffer newTarget = new StringBuffer();

                // create new source
                Matcher matcher = s_sdlxTagPattern.matcher(source);
                int xAttr = 0;
                int pos;
                // find(pos) searches from pos and pos moves to each tag's end, so after the loop
                // pos is the end of the last tag, or 0 when the segment has no tags.
                for (pos = 0; matcher.find(pos); pos = matcher.end()) {
                    ++xAttr;
                    String tag = matcher.group();
                    TmxTagType tagType = getTagType(tag, source);
                    int iAttr = getIAttr(tag);

                    // The plain text between the previous tag and this one.
                    newSource.append(xmlEncode(sdlDecode(source.substring(pos, matcher.start()))));

                    switch (tagType) {
                    case BPT:
                        // Example: source "a<1>b</1>" turns "<1>" into <bpt i="1"
                        // x="1">&lt;1&gt;</bpt> and "</1>" into <ept i="1">&lt;/1&gt;</ept>, with
                        // "a" and "b" kept as text.
                        newSource.append(String.format("<bpt i=\"%d\" x=\"%d\">", iAttr, xAttr));
                        newSource.append(xmlEncode(tag));
                        newSource.append("</bpt>");
                        break;
                    case EPT:
                        newSource.append(String.format("<ept i=\"%d\">", iAttr));
                        newSource.append(xmlEncode(tag));
                        newSource.append("</ept>");
                        break;
                    case IT_START:
                        newSource.append(String.format("<it pos=\"begin\" x=\"%d\">", xAttr));
                        newSource.append(xmlEncode(tag));
                        newSource.append("</it>");
                        break;
                    case IT_END:
                        newSource.append(String.format("<it pos=\"end\" x=\"%d\">", xAttr));
                        newSource.append(xmlEncode(tag));
                        newSource.append("</it>");
                        break;
                    case PH:
                        newSource.append(String.format("<ph x=\"%d\">", xAttr));
                        newSource.append(xmlEncode(tag));
                        newSource.append("</ph>");
                        break;
                    }
                }
                // Trailing text after the last tag, or the whole segment when it has no tags.
                newSource.append(xmlEncode(sdlDecode(source.substring(pos))));

                // create new target
                matcher = s_sdlxTagPattern.matcher(target);
                // x numbering restarts for the target, so a target tag's x is its position in the
                // target, not in the source.
                xAttr = 0;
                for (pos = 0; matcher.find(pos); pos = matcher.end()) {
                    ++xAttr;
                    String tag = matcher.group();
                    TmxTagType tagType = getTagType(tag, target);
                    int iAttr = getIAttr(tag);

                    newTarget.append(xmlEncode(sdlDecode(target.substring(pos, matcher.start()))));

                    switch (tagType) {
                    case BPT:
                        newTarget.append(String.format("<bpt i=\"%d\" x=\"%d\">", iAttr, xAttr));
                        newTarget.append(xmlEncode(tag));
                        newTarget.append("</bpt>");
                        break;
                    case EPT:
                        newTarget.append(String.format("<ept i=\"%d\">", iAttr));
                        newTarget.append(xmlEncode(tag));
                        newTarget.append("</ept>");
                        break;
                    case IT_START:
                        newTarget.append(String.format("<it pos=\"begin\" x=\"%d\">", xAttr));
                        newTarget.append(xmlEncode(tag));
                        newTarget.append("</it>");
                        break;
                    case IT_END:
                        newTarget.append(String.format("<it pos=\"end\" x=\"%d\">", xAttr));
                        newTarget.append(xmlEncode(tag));
                        newTarget.append("</it>");
                        break;
                    case PH:
                        newTarget.append(String.format("<ph x=\"%d\">", xAttr));
                        newTarget.append(xmlEncode(tag));
                        newTarget.append("</ph>");
                        break;
                    }
                }
                // Both segments are finished only here, so the unit is written once per loop pass.
                newTarget.append(xmlEncode(sdlDecode(target.substring(pos))));
                writeEntry(createTmxTu(tu, newSource.toString(), newTarget.toString()));
            }
        } finally {
            closeOutputFile();
        }
    }
    /**
     * The read steps fill the maps before readTUs uses them; the language check comes after
     * reading, so units are read even when conversion is refused. With no units or a language
     * count other than 2, no output file is created.
     */
    private void convertNewSchema(Database db, String dbname) throws IOException {
        checkVersion(db, dbname);
        readLanguages(db, dbname);
        readAttributes(db, dbname);
        readAttributeValues(db, dbname);
        readDateValues(db, dbname);
        readTUs(db, dbname);
        if (m_languages.size() != 2) {
            warn("TM " + dbname + " does not contain 2 languages but " + m_languages.size() + " - not converting.");
            return;
        }
        debug("Languages in " + dbname + ": " + m_languages.toString());
        if (m_tus.size() == 0) {
            warn("TM " + dbname + " is empty, not converting.");
            return;
        }
        debug("Found " + m_tus.size() + " TUs in " + dbname);
        writeWfTus(dbname);
    }
    /**
     * Writes one file per key of the returned map, adding "-" + key to the name when there is more
     * than one key; an empty unit list returns at once, skipping any remaining keys.
     */
    private void convertOldSchema(Database db, String dbname) throws IOException {
        HashMap<String, ArrayList<SdlxTU>> multiCollecton = processMultiTableSchema(db, dbname);
        Set<String> keys = multiCollecton.keySet();
        for (String key : keys) {
            targetLocale = key;
            m_tus = multiCollecton.get(key);
            if (keys.size() != 1) {
                warn("TM " + dbname + " does not contain 1 target language but " + keys.size());
                warn("Creating separate TMX files per locale.");
            } else {
                debug("Target languages in " + dbname + ": " + keys.toString());
            }
            if (m_tus.size() == 0) {
                warn("TM " + dbname + " is empty, not converting.");
                return;
            }
            debug("Found " + m_tus.size() + " TUs for " + key + " in " + dbname);
            writeWfTus(keys.size() != 1 ? dbname + "-" + key : dbname);
        }
    }
    /**
     * Opens the database, converts it according to the detected schema, and closes it even when
     * conversion fails; a missing file is reported and skipped without an exception.
     */
    public void convert(String dbname) throws IOException {
        System.err.println("Checking " + dbname);

        if (!(new File(dbname)).exists()) {
            System.err.println("MDB database "+ dbname + " does not exist");
            return;
        }

        Database db = DatabaseBuilder.open(new File(dbname));
        // Makes Jackcess return date columns as java.util.Date, the type read by row.getDate in
        // readDateValues and getCreationDateFromOldSchema.
        db.setDateTimeType(DateTimeType.DATE);

        try {

            switch (detectSchema(db, dbname)) {
            case SCHEMA_TMTABLE:
                System.err.println("Detected SDLx TM (new schema): " + dbname);
                convertNewSchema(db, dbname);
                break;
            case SCHEMA_MULTITABLE:
                // The old schema and glossaries are detected and reported, but no output is
                // written for them.
                System.err.println("Detected SDLx TM (old schema): " + dbname + ": skipping");
                break;
            case SCHEMA_GLOSSARY:
                System.err.println("Detected glossary: " + dbname + ": skipping");
                break;
            default:
                System.err.println("Unable to detect schema for: " + dbname + ": skipping");
            }

        } finally {
            db.close();
        }
    }
}
