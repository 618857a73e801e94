/*
 * Reads an SDLX translation memory stored as an Access database through Jackcess and writes it out
 * as a tab-separated Wordfast TM text file beside the input. convert(String) opens the database,
 * and convert(Database, String) then fills instance maps from the language, attribute,
 * attribute-value and date tables. readTUs groups the TMMain text rows into units, and writeWfTus
 * turns each unit into one Wordfast line. The lookup tables and the source and target LCIDs must
 * be read before readTUs, because it consults them for every unit. Units and languages accumulate
 * in the instance, so main2 creates a fresh converter for each file.
 */
package org.brarimex.tm3.tmx.utils;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.DateTimeType;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.importexport.exportwf.FileWriter;
import org.brarimex.tm3.util.wordfast.WordFastCodecTmx;
import org.brarimex.tm3.wf.common.WordFastDate;
import org.brarimex.tm3.wf.common.WordFastHeader;
import org.brarimex.tm3.wf.common.WordFastUsers;

/**
 * Converts SDLx TMs (in .mdb format) to Wordfast.
 */
public class SdlMdbToWf {

  /**
   * One unit as read from TMMain: id is its TranslationID, and source and target still hold the
   * raw SDLX tags and entities, which writeWfTus converts later.
   */
  private static class SdlxTU {
    Integer id;
    Date creationDate;
    String creationUser;
    String sourceFile;
    String source;
    String target;
  }

  //
  // Conversion constants
  //

  private static Pattern sdlxTagPattern = Pattern.compile("<.*?>");
  /**
   * Matches an ampersand up to the nearest semicolon with no space in between; sdlDecode uses it
   * only to warn about entities left after decoding.
   */
  private static Pattern xmlEntityPattern = Pattern.compile("&[^ ]*?;");
  /**
   * Collapses any run of CR, LF, CRLF or tab into one space, so a metadata value cannot break the
   * tab-separated columns; for example "a\r\n\tb" becomes "a b".
   */
  private static Pattern re_normalizeWhite = Pattern
                                                   .compile("(\r\n?|\n|\t)+");

  //
  // MDB field IDs
  //

  private static Integer FIELD_CREATED = 1;
  /**
   * FIELD_CREATEDBY and FIELD_SOURCEFILE key a unit's map in m_attributeValues and, joined with
   * the value id, m_attributes; FIELD_CREATED keys a unit's map in m_dateValues.
   */
  private static Integer FIELD_CREATEDBY = 2;
  private static Integer FIELD_LASTUSED = 3;
  private static Integer FIELD_MODIFIED = 4;
  private static Integer FIELD_MODIFIEDBY = 5;
  private static Integer FIELD_CONTEXT = 6;
  private static Integer FIELD_SOURCEFILE = 7;
  private static Integer FIELD_USAGECOUNT = 8;

  //
  // Source data
  //

  // Languages: LCID->"en_GB" etc.
  private HashMap<Integer, String> m_languages = new HashMap<>();

  // Attribute values: "1-2"->"150363"
  private HashMap<String, String> m_attributes = new HashMap<>();
  // Attributes (2 levels deep): TransID->Field->Value
  private HashMap<Integer, HashMap<Integer, Integer>> m_attributeValues = new HashMap<>();
  // Dates (2 levels deep): TransID->Field->Date
  private HashMap<Integer, HashMap<Integer, Date>> m_dateValues = new HashMap<>();
  private HashMap<Integer, String> m_stringValues = new HashMap<>();
  private HashMap<Integer, Integer> m_numberValues = new HashMap<>();

  //
  // Output data
  //
  private HashMap<String, String> m_fields = new HashMap<>();

  // 1st source language
  private Integer srcLcid;
  // 2nd target language
  private Integer trgLcid;

  // Locales (language names)
  private String sourceLocale;
  /**
   * LangCode strings of the first two TMLanguages rows; startOutputFile upper-cases them for the
   * header, while createWfTu writes them unchanged on each unit line.
   */
  private String targetLocale;

  /**
   * Units with a non-blank target, in TranslationID order; its size becomes the header unit count,
   * so readTUs must finish before startOutputFile runs.
   */
  private ArrayList<SdlxTU> m_tus = new ArrayList<>();
  private FileWriter m_writer;

  /**
   * Captured once at construction, so the header date and every fallback creation date share the
   * same timestamp.
   */
  private Date now = new Date();

  private boolean debug = false;

  /**
   * Turns main2's result into the process exit code: 0 on success, 1 on a failed conversion, -1 on
   * a usage error.
   */
  public static void main(String[] argv) {
    System.exit(main2(argv));
  }

  /**
   * Main routine.
   * 
   * @return exit code
   */
  @SuppressWarnings("resource")
  public static int main2(String argv[]) {
    boolean debug = false;
    Arguments getopt = new Arguments();
    getopt.setUsage(new String[] { "Usage: SdlMdbToWf tm.mdb [files.mdb ...]",
        "",
        "Converts SDLx TMs (.mdb format) to Wordfast TMs.",
        "",
        "Options:",
        "\t-d: debug option",
        "\t-h: show this help.",
        "",
    });
    getopt.parseArgumentTokens(argv, new char[] {});
    int c;
    // -d turns on debug output; -h or any other option letter prints the usage and ends with -1,
    // and only an unrecognized letter also gets an error line.
    while ((c = getopt.getArguments()) != -1) {
      switch (c) {
        case 'd':
          debug = true;
          break;
        case 'h':
        default:
          if (c != 'h') {
            System.err.println("Unrecognized option -" +
                               ((char) c) + ".\n");
          }
          getopt.printUsage();
          return -1;
      }
    }
    List<String> fileNames = getopt.getAllFiles();
    // Arguments are passed through DirectoryUtils with the mdb extension; if no names remain, the
    // run stops with -1.
    fileNames = DirectoryUtils.enumerateFiles(fileNames,
        new String[] { "mdb" });
    if (fileNames.size() == 0) {
      System.err.println("No MDB files found.\n");
      getopt.printUsage();
      return -1;
    }
    try {
      for (String fileName : fileNames) {
        // A new converter per file, because the instance maps and m_tus would otherwise carry
        // units from one file into the next.
        SdlMdbToWf converter = new SdlMdbToWf();
        converter.setDebug(debug);
        try {
          converter.convert(fileName);
        } catch (IOException ex) {
          System.err.println("Conversion of " + fileName + " failed: "
                             + ex.getMessage());
          // The first IOException ends the whole run with exit code 1, so any remaining files are
          // not converted.
          return 1;
        }
      }
    } catch (Throwable ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();
      return 1;
    }
    return 0;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void debug(String message) {
    if (debug) {
      System.err.println(message);
    }
  }

  public void warn(String message) {
    System.err.println(message);
  }

  /** Users listed in the header. */
  private Set<String> getUserMap() {
    HashSet<String> result = new HashSet<String>();
    result.add("SYSTEM");
    return result;
  }

  /**
   * The first row in table iteration order becomes the source language and the second the target.
   * Later rows are kept in m_languages but their text is ignored. With fewer than two rows trgLcid
   * stays null, so no text counts as target and readTUs keeps no units.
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
    // The count is only reported; conversion goes on with whichever languages were picked above.
    if (m_languages.size() != 2) {
      warn("WARNING: language count is " + m_languages.size() +
           " (expected 2)");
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
      // The key joins field id and value id, e.g. field 2 with value 17 gives "2-17", so the same
      // value id used under different fields does not collide.
      m_attributes.put(fieldId + "-" + valueId, value);
    }
    debug("read " + m_attributes.size() + " attributes");
  }

  private void readAttributeValues(Database db, String dbname)
      throws IOException {
    m_attributeValues.clear();
    int count = 0;
    Table table = db.getTable("TMAttributeValues");
    for (Row row : table) {
      count++;
      Integer transId = row.getInt("TranslationID");
      Integer fieldId = row.getInt("FieldID");
      Integer valueId = row.getInt("ValueID");
      // The inner map is created the first time a TranslationID appears; a later row with the same
      // TranslationID and FieldID overwrites the earlier value.
      HashMap<Integer, Integer> fields = m_attributeValues.get(transId);
      if (fields == null) {
        fields = new HashMap<>();
        m_attributeValues.put(transId, fields);
      }
      fields.put(fieldId, valueId);
    }
    debug("read " + count + " attribute relations (for "
          + m_attributeValues.size() + " TUs)");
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
        fields = new HashMap<>();
        m_dateValues.put(transId, fields);
      }
      fields.put(fieldId, value);
    }
    // The logged number counts translation ids that have dates, not table rows.
    debug("read " + m_dateValues.size() + " dates");
  }

  /**
   * Two-step lookup: TranslationID to the created-by value id, then "2-<valueId>" in m_attributes
   * to the user name. Returns null with a warning when either step finds nothing, and createWfTu
   * then writes an empty user field.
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

  /**
   * Uses the Created date of the unit; when there is none, it warns and returns the converter's
   * construction time, so the result is never null.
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
    }
    return result;
  }

  /**
   * Same two-step lookup as getCreationUser but for the source-file field; a missing name returns
   * null without a warning, which leaves the filename column empty.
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
   * Null entries are skipped, so a null TextString adds nothing, and an empty list yields "".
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

  private void readTUs(Database db, String dbname) throws IOException {
    // Read data (Tricky because of table ordering!)
    ArrayList<Row> rows = new ArrayList<>();
    Table table = db.getTable("TMMain");
    for (Row row: table) {
      rows.add(row);
    }
    // Sort the rows by TranslationID, LCID, TextSectionID and LangIndex,
    // so that all rows of the same TranslationID come consecutively,
    // as the grouping loop below requires.
    Collections.sort(rows, new Comparator<Row>() {
      @Override
	  public int compare(Row o1, Row o2) {
        // Ties on TranslationID are broken by LCID, then TextSectionID, then LangIndex; within one
        // language that order decides the order in which text pieces are concatenated.
        Integer translationId1 = o1.getInt("TranslationID");
        Integer translationId2 = o2.getInt("TranslationID");
        Integer rc = translationId1 - translationId2;
        if (rc != 0) {
          return rc;
        }
        Integer LCID1 = o1.getInt("LCID");
        Integer LCID2 = o2.getInt("LCID");
        rc = LCID1 - LCID2;
        if (rc != 0) {
          return rc;
        }
        Integer textSectionID1 = o1.getInt("TextSectionID");
        Integer textSectionID2 = o2.getInt("TextSectionID");
        rc = textSectionID1 - textSectionID2;
        if (rc != 0) {
          return rc;
        }
        Integer LangIndex1 = o1.getInt("LangIndex");
        Integer LangIndex2 = o2.getInt("LangIndex");
        rc = LangIndex1 - LangIndex2;
        if (rc != 0) {
          return rc;
        }
        return 0;
      }
    });
    // Rows build up in source and target until the TranslationID changes, and then the finished
    // unit is emitted. For example, rows (5, src, "Hello "), (5, src, "world"), (5, trg, "Hallo
    // Welt") followed by a row for id 6 emit unit 5 with source "Hello world". Rows whose LCID is
    // neither the source nor the target are dropped.
    Integer prevId = null;
    ArrayList<String> source = new ArrayList<>();
    ArrayList<String> target = new ArrayList<>();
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
        // Only a blank target drops the unit; a unit with a blank source is still kept.
        if (StringUtils.isNotBlank(tu.target)) {
          m_tus.add(tu);
        }
        source.clear();
        target.clear();
      }
      prevId = id;
      String text = row.getString("TextString");
      Integer lcid = row.getInt("LCID");
      if (lcid.equals(srcLcid)) {
        source.add(text);
      } else if (lcid.equals(trgLcid)) {
        target.add(text);
      }
    }
    // Flushes the last group, which the loop never reaches; an empty TMMain leaves prevId null and
    // adds no units.
    if (prevId != null) {
      SdlxTU tu = new SdlxTU();
      tu.id = prevId;
      tu.creationDate = getCreationDate(prevId);
      tu.creationUser = getCreationUser(prevId);
      tu.sourceFile = getFilename(prevId);
      tu.source = concatenate(source);
      tu.target = concatenate(target);
      if (StringUtils.isNotBlank(tu.target)) {
        m_tus.add(tu);
      }
    }
    debug("read " + m_tus.size() + " TUs");
  }

  public void startOutputFile(String dbname) throws IOException {
    // Write output descriptor to file
    String filename = dbname + ".txt";
    debug("Writing to file " + filename);
    m_writer = new FileWriter(filename, "UTF-8");
    try {
      // Write header.
      WordFastHeader wfHeader = new WordFastHeader();
      wfHeader.setSourceLocale(sourceLocale.toUpperCase(Locale.ROOT));
      wfHeader.setTargetLocale(targetLocale.toUpperCase(Locale.ROOT));
      wfHeader.setWordFastDate(WordFastDate.valueOf(now));
      wfHeader.setUnitCount(m_tus.size());
      wfHeader.setWordFastUsers(new WordFastUsers(getUserMap(), true)
          .getWordFastUsers());
      // A byte order mark is written before the header line.
      m_writer.writeln("\uFEFF" + wfHeader.getHeader());
    } catch (IOException | RuntimeException ex) {
      // The writer is closed only on failure before the exception is rethrown; on success it stays
      // open for writeEntry until closeOutputFile.
      m_writer.close();
      throw ex;
    }
  }

  public void closeOutputFile() throws IOException {
    m_writer.close();
  }

  /**
   * Writes a line to the output file.
   * 
   * @param line The line to write
   */
  public void writeEntry(String line) throws IOException {
    m_writer.writeln(line);
  }

  private String sdlDecode(String text) {
    // "&amp;" is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
    String result = text.replaceAll("&lt;", "<")
        .replaceAll("&gt;", ">")
        .replaceAll("&nbsp;", "\u00A0") // non-breaking space!
        .replaceAll("&amp;", "&");
    // This only warns; any remaining entity is left in the text as it is.
    if (xmlEntityPattern.matcher(result).find()) {
      warn("WARNING: Entity found in " + result);
    }
    return result;
  }

  /**
   * Creates a Wordfast TU.
   * 
   * @param wfSource the Wordfast source
   * @param wfTarget The Wordfast target
   * @param creationDate The creation date
   * @param creationId The creation userID
   * @param filename The filename
   * @return String A Wordfast TU
   */
  private String createWfTu(String wfSource, String wfTarget,
      Date creationDate, String creationId, String filename) {
    // Metadata fields are collapsed to single spaces with re_normalizeWhite, while the two
    // segments go through encodeWhitespace, so their line breaks and tabs survive as escapes
    // instead of being lost.
    StringBuffer result = new StringBuffer();
    result.append(WordFastDate.valueOf(creationDate)).append('\t');
    // defaultString turns a missing creation user into an empty field rather than the text "null".
    result.append(re_normalizeWhite.matcher(StringUtils.defaultString(creationId))
        .replaceAll(" "))
        .append('\t');
    // The third column is always written as 0.
    result.append(0).append('\t');
    result.append(re_normalizeWhite.matcher(sourceLocale)
        .replaceAll(" "))
        .append('\t');
    result.append(encodeWhitespace(wfSource)).append('\t');
    result.append(re_normalizeWhite.matcher(targetLocale)
        .replaceAll(" "))
        .append('\t');
    result.append(encodeWhitespace(wfTarget)).append('\t');
    result.append('\t'); // context
    if (StringUtils.isNotBlank(filename)) {
      result.append(re_normalizeWhite.matcher(filename)
          .replaceAll(" "));
    }
    result.append('\t'); // app
    result.append('\t'); // attrib
    result.append('\t');
    return result.toString();
  }

  /**
   * Replaces LF, CR and tab with &'A;, &'D; and &'9;, the hexadecimal codes of those characters;
   * for example "a\tb\r\n" becomes "a&'9;b&'D;&'A;".
   */
  private String encodeWhitespace(String segment) {
    StringBuffer result = new StringBuffer();
    int max = segment.length();
    for (int i = 0; i < max; i++) {
      char ch = segment.charAt(i);
      switch (ch) {
        case '\n':
          result.append("&'A;");
          break;
        case '\r':
          result.append("&'D;");
          break;
        case '\t':
          result.append("&'9;");
          break;
        default:
          result.append(ch);
          break;
      }
    }
    return result.toString();
  }

  /**
   * Source tags get placeholders in order of appearance, starting at &tA;, and target tags reuse
   * the placeholder of the identical source tag. For example, source "<b>x</b>" gives "&tA;x&tB;",
   * and target "<b>y</b>" gives "&tA;y&tB;".
   */
  private void writeWfTus(String dbname) throws IOException {
    startOutputFile(dbname);
    try {
      for (SdlxTU tu : m_tus) {
        String source = tu.source;
        String target = tu.target;
        // Maps <tag> to the character code used in &tX;
        StringBuffer newSource = new StringBuffer();
        StringBuffer newTarget = new StringBuffer();
        // Keyed by the exact tag text, so a tag repeated in the source keeps only the code of its
        // last occurrence, and the target uses that code.
        HashMap<String, Integer> tags = new HashMap<String, Integer>();
        Matcher matcher = sdlxTagPattern.matcher(source);
        int pos = 0;
        int cnt = 0x41; // Start tags at ASCII 'A'
        while (matcher.find(pos)) {
          String tag = matcher.group();
          // Text between tags is entity-decoded first and then Wordfast-encoded, so decoded "<"
          // from "&lt;" is never mistaken for a tag.
          newSource.append(WordFastCodecTmx.encodeTmxSource(
              sdlDecode(source.substring(pos, matcher.start())),
              new HashMap<String, Character>()));
          newSource.append("&t"+(char)cnt+";");
          tags.put(tag, cnt);
          cnt++;
          pos = matcher.end();
        }
        newSource.append(WordFastCodecTmx.encodeTmxSource(sdlDecode(
            source.substring(pos)), new HashMap<String, Character>()));
        matcher = sdlxTagPattern.matcher(target);
        pos = 0;
        while (matcher.find(pos)) {
          String tag = matcher.group();
          Integer tagId = tags.get(tag);
          newTarget.append(WordFastCodecTmx.encodeTmxSource(
              sdlDecode(target.substring(pos, matcher.start())),
              new HashMap<String, Character>()));
          // A target tag that never appears in the source is warned about and left out of the
          // output, while the text around it is kept.
          if (tagId != null) {
            newTarget.append("&t"+(char)tagId.intValue()+";");
          } else {
            warn("Unknown tag " + tag + " in target `" +
                 target + "'");
          }
          pos = matcher.end();
        }
        newTarget.append(WordFastCodecTmx.encodeTmxSource(
            sdlDecode(target.substring(pos)),
            new HashMap<String, Character>()));
        writeEntry(createWfTu(newSource.toString(),
                              newTarget.toString(), 
                              tu.creationDate, tu.creationUser,
                              tu.sourceFile));
      }
    } finally {
      // Closes the writer even when encoding or writing a unit fails.
      closeOutputFile();
    }
  }

  /**
   * Converts a MDB database to wordfast.
   * 
   * @param db The database
   * @param dbname The file name
   */
  private void convert(Database db, String dbname) throws IOException {
    // All lookup tables are filled before readTUs, which reads them while building each unit;
    // writing comes last because the header needs the final unit count.
    readLanguages(db, dbname);
    readAttributes(db, dbname);
    readAttributeValues(db, dbname);
    readDateValues(db, dbname);
    debug(ArrayUtils.toString(m_languages));
    readTUs(db, dbname);
    writeWfTus(dbname);
  }

  /**
   * Converts a MDB database file to wordfast.
   * 
   * @param dbname The file name
   */
  public void convert(String dbname) throws IOException {
    // A missing file is only reported and the method returns normally, so main2 still counts it as
    // a success.
    System.err.println("Checking " + dbname);
    if (!(new File(dbname).exists())) {
      System.err.println("MDB database " + dbname + " does not exist");
      return;
    }
    Database db = DatabaseBuilder.open(new File(dbname));
    // DATE makes the date columns come back as java.util.Date values, which readDateValues stores.
    db.setDateTimeType(DateTimeType.DATE);
    try {
      warn("Converting SDLx TM " + dbname);
      convert(db, dbname);
    } finally {
      // Closes the database whether or not the conversion throws.
      db.close();
    }
  }
}
