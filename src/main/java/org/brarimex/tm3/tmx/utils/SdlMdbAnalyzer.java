/*
 * Prints a summary of translation memories stored as Microsoft Access .mdb files, read through
 * Jackcess. main2 turns the command line into a list of .mdb files and runs analyze on each with
 * one shared instance. analyze opens the database, calls the table readers in turn and closes it.
 * Each reader resets the fields it fills, so nothing carries over between files, and no reader
 * uses state set by another. Results go to standard output and progress to standard error.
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
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class SdlMdbAnalyzer
{
    /**
     * LCID to language code, filled from TMLanguages.
     */
    private HashMap<Integer, String> m_languages = new HashMap<Integer, String>();
    /**
     * Attribute text keyed by "fieldId-valueId".
     */
    private HashMap<String, String> m_attributes = new HashMap<String, String>();
    /**
     * TranslationID to a map of FieldID to ValueID.
     */
    private HashMap<Integer, HashMap<Integer, Integer>> m_attributeValues = new HashMap<Integer, HashMap<Integer, Integer>>();
    private HashMap<Integer, HashMap<Integer, Date>> m_dateValues = new HashMap<Integer, HashMap<Integer, Date>>();
    private String version;
    private Integer srcLcid;
    private Integer trgLcid;
    private String sourceLocale;
    private String targetLocale;

    /**
     * Set to true and not changed here, so debug prints like info.
     */
    private boolean debug = true;

    public static void main(String[] argv)
    {
        // The exit status is main2's result: 0 on success, -1 for usage problems, 1 when anything
        // was thrown.
        System.exit(main2(argv));
    }

    /**
     * Returns a status instead of exiting; catching Throwable turns errors as well as exceptions
     * into 1 after printing the stack trace.
     */
    public static int main2(String[] argv)
    {
        try
        {
		    Arguments getopt = new Arguments();
		    getopt.setUsage(new String[] {
                "Usage: SdlMdbAnalyzer file.mdb [files...]",
			    "",
			    "Analyzes SDLx TMs (.mdb format).",
			    "",
			    "Options:",
			    "\t-h: show this help.",
			    ""
			});

            int c;

            // No options take values; any option, including -h, prints usage and returns -1.
            getopt.parseArgumentTokens( argv, new char[] {});
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
                case 'h':
                default:
                    if (c != 'h')
                    {
                        System.err.println("Unrecognized option -" + (char)c + ".\n");
                    }

					getopt.printUsage();
                    return -1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();

            if (fileNames.size() == 0)
            {
			    System.err.println("No MDB files found.\n");
				getopt.printUsage();
				return -1;
            }

            // The name list is replaced by what enumerateFiles returns for the mdb extension; an
            // empty result stops with -1.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[]{"mdb"});
            if (fileNames.size() == 0)
            {
			    System.err.println("No MDB files.\n");
				getopt.printUsage();
				return -1;
            }

            System.err.println("Analyzing " + fileNames.size() + " file" + (fileNames.size() == 1 ? "" : "s") + ".");

            SdlMdbAnalyzer analyzer = new SdlMdbAnalyzer();

            for (String dbname : fileNames)
            {
                System.err.println("Analyzing SDLx TM " + dbname);
                analyzer.analyze(dbname);
            }

            return 0;
        }
        catch (Throwable ex)
        {
            System.err.println(ex.getMessage());
            ex.printStackTrace();

            return 1;
        }
    }

    public void debug(String message)
    {
        if (debug)
        {
            System.out.println(message);
        }
    }

    public void info(String message)
    {
        System.out.println(message);
    }

    private void checkVersion(Database db, String dbname)
        throws IOException
    {
        // Reset first, so an empty TMSystem table reports an empty version instead of the previous
        // file's.
        version = "";

        Table table = db.getTable("TMSystem");
        Iterator<Row> it = table.iterator();

        if (it.hasNext())
        {
            Row row = it.next();

            // Only the first row is read; Version 8 with SubVersion 2 gives "8.2".
            version = row.getInt("Version") + "." + row.getInt("SubVersion");
        }

        info("TM " + dbname + " has version " + version);
    }

    private void readLanguages(Database db, String dbname)
        throws IOException
    {
        m_languages.clear();
        srcLcid = null;
        trgLcid = null;
        sourceLocale = null;
        targetLocale = null;

        Table table = db.getTable("TMLanguages");

        for (Row row : table)
        {
            Integer lcid = row.getInt("LCID");
            String languageCode = row.getString("LangCode");
            m_languages.put(lcid, languageCode);

            // A row with Indexed set marks the source language and every other row a target; if
            // several rows of one kind exist, the last one read wins.
            boolean isSrc = row.getBoolean("Indexed");
            if (isSrc)
            {
                srcLcid = lcid;
                sourceLocale = languageCode;
            }
            else
            {
                trgLcid = lcid;
                targetLocale = languageCode;
            }
        }

        info("Languages: " + m_languages + "; source language=" + sourceLocale + ", target language=" + targetLocale);
    }

    private void readAttributes(Database db, String dbname)
        throws IOException
    {
        m_attributes.clear();

        Table table = db.getTable("TMAttributes");
        for (Row row : table)
        {
            Integer fieldId = row.getInt("FieldID");
            Integer valueId = row.getInt("ValueID");
            String value = row.getString("AttributeValue");

            // Field 3 with value 12 gives key "3-12"; a repeated pair overwrites, so the printed
            // size counts distinct pairs.
            m_attributes.put(fieldId + "-" + valueId, value);
        }

        info("Attributes: " + m_attributes.size());
    }

    private void readAttributeValues(Database db, String dbname)
        throws IOException
    {
        // count counts rows, while the map size counts distinct TranslationIDs, so 5 rows for 2
        // translations print "5 (for 2 TUs)".
        int count = 0;
        m_attributeValues.clear();

        Table table = db.getTable("TMAttributeValues");

        for (Row row : table)
        {
            ++count;

            Integer transId = row.getInt("TranslationID");
            Integer fieldId = row.getInt("FieldID");
            Integer valueId = row.getInt("ValueID");

            // The inner map is created on a translation's first row; a repeated FieldID for it
            // keeps the last ValueID.
            HashMap<Integer, Integer> fields = m_attributeValues.get(transId);
            if (fields == null)
            {
                fields = new HashMap<Integer, Integer>();
                m_attributeValues.put(transId, fields);
            }

            fields.put(fieldId, valueId);
        }

        info("Attribute values: " + count + " (for " + m_attributeValues.size() + " TUs)");
    }

    private void readDateValues(Database db, String dbname)
        throws IOException
    {
        m_dateValues.clear();

        Table table = db.getTable("TMDateValues");

        for (Row row : table)
        {
            Integer transId = row.getInt("TranslationID");
            Integer fieldId = row.getInt("FieldID");
            Date value = row.getDate("DateValue");

            HashMap<Integer, Date> fields = m_dateValues.get(transId);
            if (fields == null)
            {
                fields = new HashMap<Integer, Date>();
                m_dateValues.put(transId, fields);
            }

            fields.put(fieldId, value);
        }

        // Prints the number of translations that have dates, not the number of date rows.
        info("Dates: " + m_dateValues.size());
    }

    private void readTUs(Database db, String dbname)
        throws IOException
    {
        ArrayList<Row> rows = new ArrayList<Row>();

        Table table = db.getTable("TMMain");

        for (Row row : table)
        {
            rows.add(row);
        }

        // Orders by TranslationID, then LCID, TextSectionID and LangIndex. Grouping each
        // translation's rows together is what the counting loop below relies on.
        Collections.sort(rows, new Comparator<Row>()
        {
            @Override
            public int compare(Row o1, Row o2)
            {
                Integer translationId1 = o1.getInt("TranslationID");
                Integer translationId2 = o2.getInt("TranslationID");
                Integer rc =  translationId1 - translationId2;
                if (rc != 0)
                {
                    return rc;
                }

                Integer LCID1 = o1.getInt("LCID");
                Integer LCID2 = o2.getInt("LCID");
                rc =  LCID1 - LCID2;
                if (rc != 0)
                {
                    return rc;
                }

                Integer textSectionID1 = o1.getInt("TextSectionID");
                Integer textSectionID2 = o2.getInt("TextSectionID");
                rc =  textSectionID1 - textSectionID2;
                if (rc != 0)
                {
                    return rc;
                }

                Integer LangIndex1 = o1.getInt("LangIndex");
                Integer LangIndex2 = o2.getInt("LangIndex");
                rc =  LangIndex1 - LangIndex2;
                if (rc != 0)
                {
                    return rc;
                }

                return 0;
            }
        });

        int tuCount = 0;
        int revisionCount = 0;

        Integer prevId = null;
        for (Row row : rows)
        {
            Integer id = row.getInt("TranslationID");

            // Counts a TU each time the ID changes, e.g. IDs 5, 5, 7 count one change; the last
            // group is added after the loop.
            if (prevId != null && !prevId.equals(id))
            {
                ++tuCount;
            }

            prevId = id;

            Integer langIndex = row.getInt("LangIndex");
            // A LangIndex above 1 counts as a revision, e.g. rows with LangIndex 1, 2, 3 add two.
            if (langIndex > 1)
            {
                ++revisionCount;
            }
        }

        // Adds the final group; an empty table leaves prevId null and the count at 0.
        if (prevId != null)
        {
            ++tuCount;
        }

        info("TUs: " + tuCount + " - revised translations: " + revisionCount);
    }

    private void analyze(String dbname)
        throws IOException
    {
        Database db = DatabaseBuilder.open(new File(dbname));
        // Makes date columns come back as java.util.Date, which readDateValues reads with getDate.
        db.setDateTimeType(DateTimeType.DATE);
        // finally closes the database even if a reader throws; the exception then reaches main2.
        try
        {
            checkVersion(db, dbname);
            readLanguages(db, dbname);
            readAttributes(db, dbname);
            readAttributeValues(db, dbname);
            readDateValues(db, dbname);
            readTUs(db, dbname);
        }
        finally
        {
            db.close();
        }

        // A blank line separates successive files' reports; it is skipped when a reader threw.
        info("");
    }
}
