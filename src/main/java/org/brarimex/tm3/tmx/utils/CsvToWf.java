/*
 * Converts tab-separated CSV files of source and target text pairs into Wordfast TM text files.
 * main2 checks the options and file list, then configures one converter and calls convert for each
 * file in turn. convert empties m_tus, readTUs fills it from rows that have exactly two non-blank
 * cleaned fields after the header row, and writeWfTus writes a UTF-16LE header followed by one
 * tab-separated line per TU. m_tus, m_writer and now are shared by all files of a run, so
 * conversions must not overlap, and every TU gets the timestamp taken when the converter was
 * created.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.CsvReader;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.EditUtil;
import org.brarimex.tm3.tmx.importexport.exportwf.FileWriter;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wf.common.WordFastDate;
import org.brarimex.tm3.wf.common.WordFastHeader;
import org.brarimex.tm3.wf.common.WordFastUsers;

/**
 * Converts CSV files to Wordfast format.
 */
public class CsvToWf {
    /**
     * One source and target pair, already cleaned by cleanupField.
     */
    private static class TU {
        String source;
        String target;

        public TU(String source, String target) {
            this.source = source;
            this.target = target;
        }
    }

    /**
     * Finds the shortest run from '&' to ';' without spaces, such as "&amp;" or "&#233;".
     */
    private static Pattern s_xmlEntityPattern = Pattern.compile("&[^ ]*?;");

    /**
     * Normalized TMX locales from -s and -t, written into both the header and every TU line.
     */
    private String         sourceLocale;
    private String         targetLocale;
    private String         creationUser = "SYSTEM";
    /**
     * A Java charset name; main2 maps the -e IANA name through CodesetMapper before setting it.
     */
    private String         encoding     = "UTF-8";

    /**
     * Holds only the current file's TUs, because convert clears it before reading and after
     * writing.
     */
    private ArrayList<TU>  m_tus        = new ArrayList<TU>();

    /**
     * Opened per file by startOutputFile and closed by closeOutputFile in writeWfTus's finally
     * block.
     */
    private FileWriter     m_writer;

    /**
     * Taken once per converter, so the header and all TUs of every file share this date.
     */
    private Date           now          = new Date();
    /**
     * Defaults to true, but main2 always overrides it through setDebug.
     */
    private boolean        debug        = true;

    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    public static int main2(String[] argv) {
        String sourceLocale = null;
        String targetLocale = null;
        String creationUser = "SYSTEM";
        String ianaEncoding = "UTF-8";
        boolean debug = false;

        try {
            Arguments opt = new Arguments();

            // Set Usage().
            String[] usage = {
                "Usage: CsvToWf -s srclocale -t trglocale [-u creationuser] file.csv [files...]",
                "", "Converts tab-separated CSV files to Wordfast format. The CSV files are expected",
                "to contain a header line which is ignored during conversion.", "", "Options:",
                "\t-s locale: source locale.", "\t-t locale: target locale.",
                "\t-u user: creation user to register in each TU, default = " + creationUser + ".",
                "\t-e encoding: the IANA encoding of the CSV file, default = " + ianaEncoding + ".",
                "\t   See http://www.iana.org/assignments/character-sets for the full list.",
                "\t-d: debug flag.", "\t-h: show this help.", "\n" };
            opt.setUsage(usage);

            // Parse command-line options.
            char[] optlist = { 'e', 's', 't', 'u' };
            opt.parseArgumentTokens(argv, optlist);

            int c = 0;
            while ((c = opt.getArguments()) != -1) {
                switch (c) {
                    case 'u':
                        creationUser = opt.getStringParameter();
                        break;

                    case 'e':
                        ianaEncoding = opt.getStringParameter();
                        break;

                    case 'd':
                        debug = true;
                        break;

                    case 's': {
                        String temp = opt.getStringParameter();
                        // An invalid locale returns -1, whereas the other argument errors below
                        // return 1.
                        if (Locale.checkLocale(temp)) {
                            sourceLocale = Locale.makeLocale(temp).normalizeTmxLocale();
                        } else {
                            System.err.println("Invalid locale -s " + temp + ", specify as XX-YY.\n");
                            opt.printUsage();
                            return -1;
                        }
                        break;
                    }

                    case 't': {
                        String temp = opt.getStringParameter();
                        if (Locale.checkLocale(temp)) {
                            targetLocale = Locale.makeLocale(temp).normalizeTmxLocale();
                        } else {
                            System.err.println("Invalid locale -t " + temp + ", specify as XX-YY.\n");
                            opt.printUsage();
                            return -1;
                        }
                        break;
                    }

                    // -h prints usage without an error line; both -h and unknown options return 1.
                    case 'h':
                    default:
                        if (c != 'h') {
                            System.err.println("Unrecognized option -" + (char) c + ".\n");
                        }
                        opt.printUsage();
                        return 1;
                }
            }

            // [1] Read arguments, get file name(s) to process.
            java.util.List<String> fileNames = opt.getAllFiles();
            // The list is expanded against the csv extension, and an empty result is reported as
            // an error.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "csv" });
            if (fileNames.size() == 0) {
                System.err.println("No CSV files found on commandline, check arguments!\n");
                opt.printUsage();
                return 1;
            }

            // Both locales are required, but they are checked only after at least one CSV file has
            // been found.
            if (StringUtils.isEmpty(sourceLocale) || StringUtils.isEmpty(targetLocale)) {
                System.err.println("Source or target locale missing, check arguments!\n");
                opt.printUsage();
                return 1;
            }

            // A null result means the IANA name is unknown to CodesetMapper.
            String encoding = CodesetMapper.getJavaEncoding(ianaEncoding);
            if (encoding == null) {
                System.err.println("Invalid IANA encoding " + ianaEncoding + ".\n");
                opt.printUsage();
                return 1;
            }

            // [2] Okay, do the conversion.
            System.err.println(
                    "Converting " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");
            CsvToWf converter = new CsvToWf();
            converter.setDebug(debug);
            converter.setSourceLocale(sourceLocale);
            converter.setTargetLocale(targetLocale);
            converter.setCreationUser(creationUser);
            converter.setEncoding(encoding);

            // An exception on one file aborts the remaining files and makes main2 return -1.
            for (String fileName : fileNames) {
                converter.convert(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    private void convert(String dbname) throws IOException {
        // [1] Clear current database, load new dbname.
        m_tus.clear();
        readTUs(dbname);
        writeWfTus(dbname);
        // [2] Free up memory.
        m_tus.clear();
    }

    private void readTUs(String dbname) throws IOException {
        ArrayList<String> fields;
        CsvReader reader;
        reader = new CsvReader(new FileInputStream(dbname), getEncoding(), true, true, '\t');
        fields = new ArrayList<String>();
        // The first record is the header line.
        if (reader.readNextRecord(fields) == CsvReader.ReturnCode.FILE_END) {
            return;
        }
        while (reader.readNextRecord(fields) != CsvReader.ReturnCode.FILE_END) {
            // Rows with any other field count are skipped silently; for example, a three-column
            // row is dropped.
            if (fields.size() != 2) {
                continue;
            }

            String source = cleanupField(fields.get(0));
            String target = cleanupField(fields.get(1));
            // Fields are checked after cleanup, so a field made only of tags, such as "<b></b>",
            // counts as blank and the row is skipped.
            if (StringUtils.isBlank(source) || StringUtils.isBlank(target)) {
                continue;
            }
            m_tus.add(new TU(source, target));
        }
    }

    private String cleanupField(String segment) {
        segment = EditUtil.fixInvalidXmlChars(segment);
        // Remove all tags.
        segment = segment.replaceAll("<[\\?:/A-Za-z][^>]*?>", "");
        // Each run of line breaks becomes one space, so "a\r\n\r\nb" becomes "a b".
        segment = segment.replaceAll("(\r?\n|\r)+", " ");
        segment = segment.trim();

        // Entities are left in the text; the code only prints a warning for them.
        if (s_xmlEntityPattern.matcher(segment).find()) {
            warn("FIXME: entity found in: " + segment);
        }
        return segment;
    }

    private void writeWfTus(String dbname) throws IOException {
        // The file is opened before the try block, so the finally block closes only a writer that
        // was actually opened, even when a write fails.
        startOutputFile(dbname);
        try {
            for (TU tu : m_tus) {
                writeEntry(createWfTu(tu.source, tu.target, now, getCreationUser()));
            }
        } finally {
            closeOutputFile();
        }
    }

    private void startOutputFile(String dbname) throws IOException {
        // The output name is the input name with ".txt" appended. For example, "pairs.csv" becomes
        // "pairs.csv.txt".
        String filename = dbname + ".txt";
        debug("Writing to file " + filename);
        m_writer = new FileWriter(filename, "UTF-16LE");

        // Write UTF-16 Header Info
        WordFastHeader wfHeader = new WordFastHeader();
        wfHeader.setSourceLocale(getSourceLocale());
        wfHeader.setTargetLocale(getTargetLocale());
        wfHeader.setVersion("Wordfast TM v.546");
        wfHeader.setWordFastDate(WordFastDate.valueOf(now));
        // The unit count comes from m_tus, so readTUs must run before this header is built.
        wfHeader.setUnitCount(m_tus.size());
        wfHeader.setWordFastUsers(new WordFastUsers(getUserMap(), true).getWordFastUsers());

        // A U+FEFF byte order mark is prepended to the header line of the UTF-16LE file.
        m_writer.writeln('\ufeff' + wfHeader.getHeader());
    }

    public void closeOutputFile() throws IOException {
        m_writer.close();
    }

    public void writeEntry(String line) throws IOException {
        m_writer.writeln(line);
    }

    /**
     * Builds one line of seven tab-terminated fields: date, user, a constant 0, source locale,
     * encoded source, target locale and encoded target. Tabs inside the user and the texts become
     * spaces so the column layout holds. One map is shared by both encode calls.
     */
    private String createWfTu(String source, String target, Date creationDate, String creationId) {
        StringBuffer result = new StringBuffer();
        HashMap<String, Character> map = new HashMap<String, Character>();

        String wfSource = WordFastCodec.encodeXliffSource(source, map);
        String wfTarget = WordFastCodec.encodeXliffTarget(target, map);
        result.append(WordFastDate.valueOf(creationDate)).append('\t');
        result.append(creationId.replace('\t', ' ')).append('\t');
        result.append(0).append('\t');
        result.append(sourceLocale).append('\t');
        result.append(wfSource.replace('\t', ' ')).append('\t');
        result.append(targetLocale).append('\t');
        result.append(wfTarget.replace('\t', ' ')).append('\t');

        return result.toString();
    }

    /**
     * The header's user list holds only the single creation user.
     */
    private Set<String> getUserMap() {
        HashSet<String> result = new HashSet<String>();
        result.add(getCreationUser());
        return result;
    }

    /**
     * Prints to stderr only while debug is set.
     */
    public void debug(String message) {
        if (debug) {
            System.err.println(message);
        }
    }

    /**
     * Always prints to stderr, whatever the debug setting.
     */
    public void warn(String message) {
        System.err.println(message);
    }

    public String getSourceLocale() {
        return sourceLocale;
    }

    public void setSourceLocale(String sourceLocale) {
        this.sourceLocale = sourceLocale;
    }

    public String getTargetLocale() {
        return targetLocale;
    }

    public void setTargetLocale(String targetLocale) {
        this.targetLocale = targetLocale;
    }

    public String getCreationUser() {
        return creationUser;
    }

    public void setCreationUser(String creationUser) {
        this.creationUser = creationUser;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
