/*
 * Converts each SDLx translation memory stored as an Access .mdb database into a TMX 1.4 file
 * written beside it. main2 parses the options, collects the .mdb files and runs a fresh converter
 * for each one. convert(String) strips the extension, opens a JDBC connection and calls
 * convert(Connection, String), which loads languages, attribute lookups, date values and then the
 * text rows into instance maps. readTUs has to run after the other readers, because it looks up
 * creation user, date and source file in their maps while building SdlxTU holders. writeWfTus
 * turns the SDLx tags in each segment into TMX inline elements and writes one tu per holder
 * between the header and the closing tags.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

/** This class converts SDLx translation memories (.mdb format) to TMX. */
public class SdlMdbToTmx {
  // simple holder class, only for internal use

  private static class SdlxTU {
    /**
     * TranslationID from TMMain, reused unchanged as the TMX tu id.
     */
    String id;
    /**
     * Taken from the FIELD_CREATED date of the translation, or the converter's start time when
     * that date is missing.
     */
    Date creationDate;
    String creationUser;
    /**
     * Stays null when the translation has no source-file attribute; createTmxTu then writes no
     * prop.
     */
    String sourceFile;
    /**
     * Raw SDLx text built by joining the text sections in order, still holding tags and entities;
     * target has the same form.
     */
    String source;
    String target;
  }

  /**
   * Kind of TMX inline element chosen by getTagType for one SDLx tag.
   */
  private static enum TmxTagType {
    BPT, EPT, IT_START, IT_END, PH
  }

  /**
   * Reluctant match: "<b>x</b>" yields "<b>" and "</b>" as separate tags. Escaped "&lt;" in the
   * raw text is not matched.
   */
  private static Pattern s_sdlxTagPattern = Pattern.compile("<.*?>");
  /**
   * Matches '&' followed by non-space characters up to the first ';', e.g. "&quot;".
   */
  private static Pattern s_xmlEntityPattern = Pattern.compile("&[^ ]*?;");
  /**
   * The first run of digits inside a tag becomes the TMX i attribute.
   */
  private static Pattern s_numberPattern = Pattern.compile("\\d+");

  /**
   * FieldID values kept as strings so they match getString on the FieldID columns; they key the
   * per-TU maps and prefix the "fieldId-valueId" keys.
   */
  private static String FIELD_CREATED = "1";
  private static String FIELD_CREATEDBY = "2";
  private static String FIELD_LASTUSED = "3";
  private static String FIELD_MODIFIED = "4";
  private static String FIELD_MODIFIEDBY = "5";
  private static String FIELD_CONTEXT = "6";
  private static String FIELD_SOURCEFILE = "7";
  private static String FIELD_USAGECOUNT = "8";

  /**
   * Filled by readLanguages; convert refuses to write anything unless it ends with exactly 2
   * entries.
   */
  private HashMap<String, String> m_languages = new HashMap<String, String>(); // LCID -> Language code (= locale)
  /**
   * For example the key "2-7" holds the text of value 7 of the created-by field.
   */
  private HashMap<String, String> m_attributes = new HashMap<String, String>(); // fieldID - valueID : value
  /**
   * When the same translation and field appear in several rows, the last row read wins.
   */
  private HashMap<String, HashMap<String, String>> m_attributeValues = new HashMap<String, HashMap<String, String>>(); // TranslationID - fieldID : valueID
  /**
   * Values may be null when the DateValue column is null; getCreationDate treats that as missing.
   */
  private HashMap<String, HashMap<String, Date>> m_dateValues = new HashMap<String, HashMap<String, Date>>(); // TranslationID - fieldID : Date
  private HashMap<Integer, String> m_stringValues = new HashMap<Integer, String>();
  private HashMap<Integer, Integer> m_numberValues = new HashMap<Integer, Integer>();
  private HashMap<String, String> m_fields = new HashMap<String, String>();

  /**
   * Only written to the debug log.
   */
  private String version;
  /**
   * The source is the first TMLanguages row and the target the second; any further rows reach only
   * m_languages.
   */
  private String srcLcid;
  private String trgLcid;
  private String sourceLocale;
  private String targetLocale;

  /**
   * Holds only units whose joined target text is not blank.
   */
  private ArrayList<SdlxTU> m_tus = new ArrayList<SdlxTU>();
  /**
   * Open only between startOutputFile and closeOutputFile.
   */
  private PrintWriter m_writer;
  /**
   * Fixed when the converter is built, so every unit of one TM that lacks a creation date gets the
   * same fallback.
   */
  private Date now = new Date();

  private boolean debug = false;

  /**
   * Exits with the status from main2: 0, or -1 on a usage error.
   */
  public static void main(String[] argv) {
    System.exit(main2(argv));
  }

  /**
   * Failures inside a single conversion are printed by convert(String) and do not change the
   * return value, so later files are still converted.
   */
  public static int main2(String[] argv) {
    boolean debug = false;

    Arguments getopt = new Arguments();
    getopt.setUsage(new String[] { "Usage: SdlMdbToTmx tm.mdb [files.mdb ...]", "",
      "Converts SDLx TMs (.mdb format) to TMX.", "", "Options:", "\t-d: debug option", "\t-h: show this help.", "" });
    getopt.parseArgumentTokens(argv, new char[] {});

    int c;
    // Any option other than -d, -h included, prints the usage and returns -1; -h only skips the
    // error line.
    while ((c = getopt.getArguments()) != -1) {
      switch (c) {
      case 'd':
        debug = true;
        break;

      default:
        if (c != 'h')
          System.err.println("Unrecognized option -" + (char) c + ".\n");
        getopt.printUsage();
        return -1;
      }
    }

    List<String> fileNames = getopt.getAllFiles();
    // Only the names DirectoryUtils yields for the extension mdb are converted.
    fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "mdb" });
    if (fileNames.size() == 0) {
      System.err.println("No MDB files found.\n");
      getopt.printUsage();
      return -1;
    }

    for (String fileName : fileNames) {
      // A new instance per file is needed because all the maps and m_tus are filled once and never
      // cleared; reusing one would mix TMs.
      SdlMdbToTmx converter = new SdlMdbToTmx();
      converter.setDebug(debug);
      converter.convert(fileName);
    }

    return 0;
  }

  // ------------------------------------------ logging -------------------------------------------

  public void debug(String msg) {
    if (debug)
      System.err.println(msg);
  }

  public void warn(String msg) {
    System.err.println(msg);
  }

  // ------------------------------------------ DB read -------------------------------------------

  private Statement getStatement(Connection con) throws SQLException {
    // Every query is read in a single forward pass, so a forward-only, read-only cursor is enough.
    return con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  private void checkVersion(Connection con, String dbname) throws SQLException {
    String table;
    Statement stmt = getStatement(con);
    ResultSet rs;

    table = "TMSystem";
    // Each table name is qualified by the quoted dbname; the same form is used by every reader.
    rs = stmt.executeQuery("select * from \"" + dbname + "\"." + table);
    // If the table has several rows, the version of the last row is kept.
    while (rs.next()) {
      version = rs.getString("Version") + "." + rs.getString("SubVersion");
      debug("TM " + dbname + ".mdb has version " + version);
    }
    rs.close();
    stmt.close();
  }

  private void readLanguages(Connection con, String dbname) throws SQLException {
    String table;
    Statement stmt;
    ResultSet rs;

    boolean haveSrc = false;
    boolean haveTrg = false;

    stmt = getStatement(con);
    table = "TMLanguages";
    rs = stmt.executeQuery("select * from \"" + dbname + "\"." + table);
    // With no order by, the result-set order decides which language counts as source and which as
    // target.
    while (rs.next()) {
      String lcid = rs.getString("LCID");
      String languageCode = rs.getString("LangCode");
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
    rs.close();
    stmt.close();
    debug("read " + m_languages.size() + " languages: " + m_languages);
    debug("using source=" + srcLcid + ", target=" + trgLcid);
    // Only a warning here; convert later skips writing the file for a count other than 2.
    if (m_languages.size() != 2) {
      warn("WARNING: language count is " + m_languages.size() + " (expected 2)");
    }
  }

  private void readAttributes(Connection con, String dbname) throws SQLException {
    String table;
    Statement stmt;
    ResultSet rs;

    stmt = getStatement(con);
    table = "TMAttributes";
    // Each value is stored under "fieldId-valueId", the same key that getCreationUser and
    // getFilename rebuild.
    rs = stmt.executeQuery("select * from \"" + dbname + "\"." + table + " order by FieldID, ValueID");
    while (rs.next()) {
      String fieldId = rs.getString("FieldID");
      String valueId = rs.getString("ValueID");
      String value = rs.getString("AttributeValue");
      m_attributes.put(fieldId + "-" + valueId, value);
    }
    rs.close();
    stmt.close();
    debug("read " + m_attributes.size() + " attributes");
  }

  private void readAttributeValues(Connection con, String dbname) throws SQLException {
    String table;
    Statement stmt;
    ResultSet rs;

    int count = 0;
    stmt = getStatement(con);
    table = "TMAttributeValues";
    rs = stmt.executeQuery("select * from \"" + dbname + "\"." + table
      + " order by TranslationID, FieldID, ValueID");
    while (rs.next()) {
      count++;
      String transId = rs.getString("TranslationID");
      String fieldId = rs.getString("FieldID");
      String valueId = rs.getString("ValueID");

      // The per-translation map is created on the first row of each TranslationID.
      HashMap<String, String> fields = m_attributeValues.get(transId);
      if (fields == null) {
        fields = new HashMap<String, String>();
        m_attributeValues.put(transId, fields);
      }
      fields.put(fieldId, valueId);
    }
    rs.close();
    stmt.close();
    debug("read " + count + " attribute relations (for " + m_attributeValues.size() + " TUs)");
  }

  private void readDateValues(Connection con, String dbname) throws SQLException {
    String table;
    Statement stmt;
    ResultSet rs;

    stmt = getStatement(con);
    table = "TMDateValues";
    rs = stmt.executeQuery("select * from \"" + dbname + "\"." + table + " order by TranslationID, FieldID");
    while (rs.next()) {
      String transId = rs.getString("TranslationID");
      String fieldId = rs.getString("FieldID");
      Date value = rs.getTimestamp("DateValue");
      HashMap<String, Date> fields = m_dateValues.get(transId);
      if (fields == null) {
        fields = new HashMap<String, Date>();
        m_dateValues.put(transId, fields);
      }
      fields.put(fieldId, value);
    }
    rs.close();
    stmt.close();
    debug("read " + m_dateValues.size() + " dates");
  }

  /**
   * Resolves the user in two steps: the unit's valueId for FIELD_CREATEDBY, then that value's
   * text. For example a map {"2":"7"} gives m_attributes.get("2-7"); if either step finds nothing,
   * it warns and returns "SYSTEM".
   */
  private String getCreationUser(String id) {
    String result = null;
    HashMap<String, String> map = m_attributeValues.get(id);
    if (map != null) {
      String valueId = map.get(FIELD_CREATEDBY);
      if (valueId != null) {
        result = m_attributes.get(FIELD_CREATEDBY + "-" + valueId);
      }
    }
    if (result == null) {
      warn("WARNING: creation user not found for ID " + id);
      return "SYSTEM";
    }
    return result;
  }

  /**
   * Returns the FIELD_CREATED date of the unit, or warns and falls back to the shared now value.
   */
  private Date getCreationDate(String id) {
    Date result = null;
    HashMap<String, Date> map = m_dateValues.get(id);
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
   * Same two-step lookup as getCreationUser for FIELD_SOURCEFILE, but it returns null silently
   * when nothing is found.
   */
  private String getFilename(String id) {
    String result = null;
    HashMap<String, String> map = m_attributeValues.get(id);
    if (map != null) {
      String valueId = map.get(FIELD_SOURCEFILE);
      if (valueId != null) {
        result = m_attributes.get(FIELD_SOURCEFILE + "-" + valueId);
      }
    }
    return result;
  }

  /**
   * Null sections are skipped, so an empty list or one holding only nulls gives "".
   */
  private String concatenate(ArrayList<String> strings) {
    StringBuffer result = new StringBuffer();

    for (String string : strings) {
      if (string != null)
        result.append(string);
    }

    return result.toString();
  }

  private void readTUs(Connection con, String dbname) throws SQLException {
    String table;
    Statement stmt;
    ResultSet rs;

    stmt = getStatement(con);
    table = "TMMain";
    // group the rows by TU and keep the text sections in order
    rs = stmt.executeQuery("select * from \"" + dbname + "\"." + table
      + " order by TranslationID, LCID, TextSectionID, LangIndex");
    // The query orders by TranslationID, then LCID, TextSectionID and LangIndex, so all rows of a
    // unit are contiguous and its sections arrive in order; a change of ID therefore marks the end
    // of a unit.
    String prevId = null;
    ArrayList<String> source = new ArrayList<String>();
    ArrayList<String> target = new ArrayList<String>();
    while (rs.next()) {
      String id = rs.getString("TranslationID");
      // IDs are compared as strings; when the ID changes, the collected sections are turned into a
      // unit before the new row is handled.
      if (prevId != null && !prevId.equals(id)) {
        // output previous TU
        SdlxTU tu = new SdlxTU();
        tu.id = prevId;
        tu.creationDate = getCreationDate(prevId);
        tu.creationUser = getCreationUser(prevId);
        tu.sourceFile = getFilename(prevId);
        tu.source = concatenate(source);
        tu.target = concatenate(target);
        // Units with a blank target are dropped, while a blank source is kept.
        if (StringUtils.isNotBlank(tu.target)) {
          m_tus.add(tu);
        }
        source.clear();
        target.clear();
      }

      prevId = id;
      String text = rs.getString("TextString");
      String lcid = rs.getString("LCID");
      // Rows whose LCID is neither the chosen source nor the chosen target are ignored.
      if (lcid.equals(srcLcid)) {
        source.add(text);
      } else if (lcid.equals(trgLcid)) {
        target.add(text);
      }
    }

    // The last unit has no following row to trigger it, so it is flushed here; prevId is still
    // null only when TMMain returned no rows.
    if (prevId != null) {
      // output last TU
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

    rs.close();
    stmt.close();
    debug("read " + m_tus.size() + " TUs");
  }

  // ------------------------------------------ TMX write -------------------------------------------

  public void startOutputFile(String dbname) throws IOException {
    // dbname is the path without ".mdb", so "tm/Legal" is written to "tm/Legal.tmx".
    String filename = dbname + ".tmx";
    debug("Writing to file " + filename);
    // UTF-8 encoding matches the XML declaration printed next.
    m_writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filename)), "UTF8"));

    m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    TmxHeader tmxHeader = new TmxHeader();
    tmxHeader.setTmxVersion("1.4");
    // The header uses the uppercased locale, while createTmxTu uses sourceLocale as read.
    tmxHeader.setSourceLang(sourceLocale.toUpperCase(Locale.ROOT));
    tmxHeader.setAdminLang("EN-US");
    tmxHeader.setCreationTool("TDC SdlMdbToTmx");
    tmxHeader.setCreationToolVersion("1.0");
    tmxHeader.setSegmentationType("sentence");
    tmxHeader.setDatatype("unknown");
    tmxHeader.setOriginalFormat("sdlxTM");
    m_writer.println(tmxHeader.getTmxDeclaration());
    m_writer.println(tmxHeader.getTmxXml());
    m_writer.println(tmxHeader.getHeaderXml());
    m_writer.println("<body>");
  }

  /**
   * Must follow startOutputFile, since it closes the body and tmx elements opened there and
   * releases the writer.
   */
  public void closeOutputFile() throws IOException {
    m_writer.println("</body>");
    m_writer.println("</tmx>");
    m_writer.close();
  }

  public void writeEntry(Tu tu) throws IOException {
    m_writer.println(tu.getXml());
  }

  // ------------------------------------------ main functions -------------------------------------------

  private String sdlDecode(String text) {
    // decode the entities used in the database; any other entity left over is reported
    String result = text.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&nbsp;", "\u00A0").replaceAll("&amp;", "&");
    // &amp; is replaced last, so "&amp;lt;" yields the literal text "&lt;" rather than "<". A
    // leftover entity such as "&quot;" stays in the text, and xmlEncode then turns it into
    // "&amp;quot;".
    if (s_xmlEntityPattern.matcher(result).find()) {
      warn("WARNING: Entity found in " + result);
    }

    return result;
  }

  private String xmlEncode(String text) {
    // & must be escaped first, or the "&lt;" and "&gt;" produced by the later replacements would
    // become "&amp;lt;" and "&amp;gt;". Quotes are not escaped, so the result suits element
    // content only.
    return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }

  /**
   * tmxSource and tmxTarget must already be encoded segment XML; they are wrapped in seg without
   * further escaping. The usage count is always 0, and the source-file prop goes on the target tuv
   * only.
   */
  private Tu createTmxTu(SdlxTU sdlTu, String tmxSource, String tmxTarget) {
    Tu tu = new Tu(sdlTu.id);
    tu.setCreationId(sdlTu.creationUser != null ? sdlTu.creationUser : "SYSTEM");
    tu.setCreationDate(UTC.valueOfNoSeparators(sdlTu.creationDate));
    tu.setUsageCount(String.valueOf(0));
    tu.setSrclang(sourceLocale);

    Tuv srctuv = new Tuv(sourceLocale);
    srctuv.setSegment("<seg>" + tmxSource + "</seg>");
    tu.addTuv(srctuv);

    Tuv trgtuv = new Tuv(targetLocale);
    trgtuv.setSegment("<seg>" + tmxTarget + "</seg>");
    tu.addTuv(trgtuv);
    if (!StringUtils.isBlank(sdlTu.sourceFile)) {
      trgtuv.addProp("<prop type=\"x-ALS:Source File\">" + xmlEncode(sdlTu.sourceFile) + "</prop>");
    }

    return tu;
  }

  /**
   * Pairs tags by plain substring search over the whole segment, not by position. With
   * "<b3>x</b3>", "<b3>" gives BPT and "</b3>" gives EPT; a lone "<b3>" gives IT_START; "<x/>"
   * gives PH. A tag with attributes such as "<b id=1>" looks for "</b id=1>", which rarely occurs,
   * so it usually becomes IT_START.
   */
  private TmxTagType getTagType(String tag, String source) {
    if (tag.endsWith("/>")) {
      return TmxTagType.PH;
    }

    if (tag.startsWith("</")) {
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
   * For "<cf12 x>" the result is 12; without digits it warns and returns 0. A digit run beyond int
   * range makes Integer.parseInt throw NumberFormatException.
   */
  private int getIAttr(String tag) {
    Matcher matcher = s_numberPattern.matcher(tag);
    if (matcher.find()) {
      String number = matcher.group();
      return Integer.parseInt(number);
    }
    warn("Tag did not contain a number: " + tag);
    return 0;
  }

  /**
   * The output file is opened before the loop and closed in finally, so even after an exception
   * the file ends with the body and tmx closing tags.
   */
  private void writeWfTus(String dbname) throws IOException {
    startOutputFile(dbname);

    try {

      for (SdlxTU tu : m_tus) {
        String source = tu.source;
        String target = tu.target;

        // wrap the SDLx tags into TMX inline elements, encoding the text in between
        StringBuffer newSource = new StringBuffer();
        StringBuffer newTarget = new StringBuffer();

        // ---------- source
        Matcher matcher = s_sdlxTagPattern.matcher(source);
        // x counts the tags of this segment from 1 and is reset for the target, so source and
        // target numbers correspond by position, not by tag identity.
        int xAttr = 0;
        int pos = 0;
        // find(pos) searches from the end of the previous tag; the text before each tag is decoded
        // from SDLx entities and then XML-encoded.
        while (matcher.find(pos)) {
          xAttr++;
          String tag = matcher.group();
          TmxTagType tagType = getTagType(tag, source);
          int iAttr = getIAttr(tag);
          // A raw "&lt;" becomes "<" and then "&lt;" again, and a raw "&amp;" becomes "&" and then
          // "&amp;"; the tag text itself is only encoded, never decoded.
          newSource.append(xmlEncode(sdlDecode(source.substring(pos, matcher.start()))));
          switch (tagType) {
          case BPT:
            // A BPT and its EPT take their i from the digits in their own tags, so "<1>" and
            // "</1>" both get i="1".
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

          pos = matcher.end();
        }
        // Text after the last tag, or the whole segment when no tag was found.
        newSource.append(xmlEncode(sdlDecode(source.substring(pos))));

        // ---------- target
        matcher = s_sdlxTagPattern.matcher(target);
        // The target goes through the same steps as the source, with its own x numbering.
        xAttr = 0;
        pos = 0;
        while (matcher.find(pos)) {
          xAttr++;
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

          pos = matcher.end();
        }
        newTarget.append(xmlEncode(sdlDecode(target.substring(pos))));

        // Each unit is written as soon as it is built, so memory holds only the SdlxTU list, not
        // the TMX text.
        writeEntry(createTmxTu(tu, newSource.toString(), newTarget.toString()));
      }

    } finally {
      closeOutputFile();
    }
  }

  /**
   * The readers run in this order because readTUs depends on the languages, attributes and dates
   * already loaded.
   */
  private void convert(Connection con, String dbname) throws SQLException, IOException {
    checkVersion(con, dbname);
    readLanguages(con, dbname);
    readAttributes(con, dbname);
    readAttributeValues(con, dbname);
    readDateValues(con, dbname);
    readTUs(con, dbname);

    // Checked after all reads, so a TM with the wrong language count is still fully read, but no
    // file is created.
    if (m_languages.size() != 2) {
      warn("TM " + dbname + " does not contain 2 languages but " + m_languages.size() + " - not converting.");
      return;
    }

    debug("Languages in " + dbname + ": " + m_languages.toString());
    // An empty list, or one where every target was blank, also produces no file.
    if (m_tus.size() == 0) {
      warn("TM " + dbname + " is empty, not converting.");
      return;
    }

    debug("Found " + m_tus.size() + " TUs in " + dbname);

    writeWfTus(dbname);
  }

  // ---------------------------------------- main JDBC specific code -------------------------------------------

  private Connection getHxttAccessConnection(String dbname) throws Exception {
    Connection result;

    String url = "jdbc:Access:/.";
    Class.forName("com.hxtt.sql.access.AccessDriver");
    Properties properties = new Properties();
    result = DriverManager.getConnection(url, properties);

    return result;
  }

  /**
   * Builds an Access connection string from the absolute path of dbname plus ".mdb". The JADOZOOM
   * environment variable must name an existing DLL; otherwise the whole process exits with status
   * 1.
   */
  private Connection getJadozoomAccessConnection(String dbname) throws Exception {
    Connection result;

    File file = new File(dbname + ".mdb");
    String url = "jdbc:izmado:Provider=MSDASQL;Driver={Microsoft Access Driver (*.mdb)};Dbq=" + file.getAbsolutePath();
    Class.forName("com.inzoom.jdbcado.Driver");
    String dll = System.getenv("JADOZOOM");
    if (StringUtils.isBlank(dll) || !new File(dll).exists()) {
      System.err.println("Set the DLL path: 'set JADOZOOM=c:\\path\\IzmJniAdo.dll");
      System.exit(1);
    }
    Properties properties = new Properties();
    properties.put("IzmDllPath", dll);
    result = DriverManager.getConnection(url, properties);

    return result;
  }

  /**
   * Same connection string form, opened through the JDBC-ODBC bridge with the charSet property set
   * to UTF-8.
   */
  private Connection getOdbcConnection(String dbname) throws Exception {
    Connection result;
    File file = new File(dbname + ".mdb");
    String url = "jdbc:odbc:Provider=MSDASQL;Driver={Microsoft Access Driver (*.mdb)};Dbq=" + file.getAbsolutePath();
    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    Properties properties = new Properties();
    properties.put("charSet", "UTF-8");
    result = DriverManager.getConnection(url, properties);
    return result;
  }

  /**
   * The path must exist as given, so it has to include the extension; ".mdb" is then removed
   * case-insensitively, turning "tm/Legal.MDB" into "tm/Legal".
   */
  public void convert(String dbname) {

    try {

      if (!(new File(dbname).exists())) {
        System.err.println("MDB database " + dbname + " does not exist");
        return;
      }

      if (dbname.toLowerCase(Locale.ROOT).endsWith(".mdb")) {
        dbname = dbname.substring(0, dbname.length() - 4);
      }

      // The connection is closed in finally, whether convert finishes, returns early or throws.
      Connection con = getJadozoomAccessConnection(dbname);
      try {
        System.err.println("Converting SDLx TM " + dbname);
        convert(con, dbname);
      } finally {
        con.close();
      }

    } catch (SQLException e) {
      // Walks the chain of SQLExceptions, printing each one; errors are not rethrown, so main2
      // goes on with the next file.
      SQLException sqle = e;
      do {
        System.err.println(sqle.getMessage());
        System.err.println("Error Code:" + sqle.getErrorCode());
        System.err.println("SQL State:" + sqle.getSQLState());
        sqle.printStackTrace();
      } while ((sqle = sqle.getNextException()) != null);
    } catch (Throwable ex) {
      // Any other Throwable, Errors included, is printed and swallowed in the same way.
      System.err.println(ex.getMessage());
      ex.printStackTrace();
    }
  }

  // ---------------------------------------- properties -------------------------------------------

  public void setDebug(boolean debug) {
    // Must be set before convert to affect the debug output.
    this.debug = debug;
  }
}
