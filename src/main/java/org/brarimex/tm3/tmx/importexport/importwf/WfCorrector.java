package org.brarimex.tm3.tmx.importexport.importwf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

/**
 * The WordFastReader phase 2 object.
 */
public class WfCorrector
{
    private static Pattern s_ampersands = WordFastCodec.s_ampersands;

    private ImportOptions _importOptions = null;
    private ReaderResultQueue _readerQueue;
    private ReaderResultQueue _correctorQueue;

    /**
     * WfCorrector constructor.
     *
     * @param  readerQueue
     * The queue from reader.
     * @param  correctorQueue
     * The queue to writer.
     * @param  importOptions
     * The TMX analyse result.
     */
    public WfCorrector(ReaderResultQueue readerQueue,
                       ReaderResultQueue correctorQueue,
                       ImportOptions importOptions)
    {
        _importOptions = importOptions;
        _readerQueue = readerQueue;
        _correctorQueue = correctorQueue;
    }

    /**
     * Correct all the TUs from the read queue and put them in the correction queue.
     */
    public void correct()
    {
        // The finally block always signals both queues, even if reading or correcting throws. This
        // marks this object as done consuming the reader queue and done producing for the writer.
        try
        {
            ReaderResult data = _readerQueue.get();
            // processElement always returns true, so only a null from get() ends this loop.
            while (data != null
                   && processElement(data))
            {
                data = _readerQueue.get();
            }
        }
        finally
        {
            _readerQueue.consumerDone();
            _correctorQueue.producerDone();
        }
    }

    /**
     * Correct one TU.
     *
     * @param  data
     * The data from the queue.
     * @return true to continue processing
     */
    public boolean processElement(ReaderResult data)
    {
        // If it is an error
        if (data.getStatus() == 1)
        {
            // Entries with status 1 are errors from the reader. They go to the writer unchanged.
            _correctorQueue.put(data);
            return true;
        }
        // Correct the data
        boolean skip = false;
        boolean warning = false;
        // Each failed check overwrites this, and a warning only when no check has skipped the Tu,
        // so only the last message assigned is sent, even when several checks fail.
        String message = "";
        Tu tu = new Tu();
        try
        {
            String line = (String)data.getResultObject();
            // A negative limit keeps trailing empty strings. For example, "d\tu\t0\tEN\tsrc\tFR\t"
            // gives 7 fields, so a line with an empty last target and no attributes is kept.
            String[] fields = line.split("\t", -1);

            // If Tu is not good, ignore it
            if (fields.length < 7)
            {
                skip = true;
                message = " Tu ignored: invalid [" + line + "]";
            }
            else
            {
                // Field order is date, user, usage count, source language, source text, target
                // language, target text, then up to four optional attributes.
                String creationdate = fields[0].trim();
                String creationid = fields[1].trim();
                String usagecount = fields[2].trim();
                String srcLang = fields[3].trim();
                String trgLang = fields[5].trim();
                String source = fields[4].trim();
                String target = fields[6].trim();

                // if source language is empty, ignore the Tu
                if (srcLang.equals(""))
                {
                    skip = true;
                    message = " Tu ignored: empty source language [" + line + "]";
                }
                // if source language length is over 5, ignore the Tu
                if ((srcLang.trim().length() > 5))
                {
                    skip = true;
                    message = " Tu ignored: invalid source language [" + srcLang + "]";
                }
                // if source is empty, ignore the Tu
                if (source.equals(""))
                {
                    skip = true;
                    message = " Tu ignored empty source [" + line + "]";
                }
                // if target language is empty, warn only
                if (trgLang.equals(""))
                {
                    warning = true;
                    if (!skip)
                        message = " Tu with empty target language [" + line + "]";
                }
                // if target language length is over 5, ignore the Tu
                if ((trgLang.trim().length() > 5))
                {
                    skip = true;
                    message = " Tu ignored: invalid target language [" + trgLang + "]";
                }
                // if target is empty, warn only
                if (target.equals(""))
                {
                    warning = true;
                    if (!skip)
                        message = " Tu with empty target [" + line + "]";
                }

                // A missing or short date is replaced by the current time; see toTmxDate.
                tu.setCreationDate(toTmxDate(creationdate));
                if (creationid.equals(""))
                {
                    // if no user is specified, set receiving computer user name
                    String pcUser = System.getProperty("user.name");
                    tu.setCreationId(pcUser);
                    warning = true;
                    if (!skip)
                        message = " Empty user ID set to " + pcUser + " for [" + line +"]";
                }
                else
                    tu.setCreationId(creationid);

                if (usagecount.equals(""))
                    tu.setUsageCount("0");
                else
                    tu.setUsageCount(usagecount);

                // If source language specified is different, force it
                if (!srcLang.equalsIgnoreCase(_importOptions.getDeclaredSourceLanguage()))
                    tu.setSrclang(srcLang);

                // Add Tuv
                Tuv s_tuv = new Tuv(srcLang);
                String wftext = WordFastCodec.decodeSource(source, new HashMap<>());
                s_tuv.setSegment("<seg>" + wftext + "</seg>");
                String tagInfo = getTagInformation(source);
                if (tagInfo != null)
                    tu.addProp("<prop type=\"x-source-tags\">"+ tagInfo + "</prop>");

                tu.addTuv(s_tuv);
                Tuv t_tuv = new Tuv(trgLang);
                wftext = WordFastCodec.decodeSource(target, new HashMap<>());
                t_tuv.setSegment("<seg>" + wftext + "</seg>");
                tagInfo = getTagInformation(target);
                if (tagInfo != null)
                    tu.addProp("<prop type=\"x-target-tags\">"+ tagInfo + "</prop>");

                tu.addTuv(t_tuv);

                // Add Props
                int index = 0;
                // Fields 7 to 10 become x-attribute1 to x-attribute4. index advances for blank
                // fields too, so the number follows the column. For example, blank field 7 and
                // filled field 8 give only x-attribute2.
                for (int i = 7; i < 11; i++)
                {
                    // attribute fields are optional
                    if (fields.length >= i + 1)
                    {
                        String attributeID = fields[i];
                        if (!attributeID.trim().equals(""))
                        {
                            // A value starting with "!" and longer than 11 characters keeps only
                            // the text after its first 11 characters.
                            if (attributeID.startsWith("!") && attributeID.length() > 11)
                               attributeID = attributeID.substring(11);

                            tu.addProp("<prop type=\"x-attribute" + (index + 1) + "\">" + escapeXml(attributeID) + "</prop>");
                        }
                        index++;
                    }
                }
            }
            // if the Tu is ignored
            if (skip)
            {
                // A skipped TU is replaced by an "error" entry; the Tu built so far is discarded.
                ReaderError error = new ReaderError(message);
                ReaderResult rr = new ReaderResult();
                rr.setResultObject(error);
                rr.setError("error");
                _correctorQueue.put(rr);
            }
            else
            {
                ReaderResult rr = new ReaderResult();
                rr.setResultObject(tu);
                // The TU is queued before its warning, so the warning follows the TU it concerns.
                _correctorQueue.put(rr);
                // If the user should be warned
                if (warning)
                {
                    ReaderError error = new ReaderError(message);
                    rr = new ReaderResult();
                    rr.setResultObject(error);
                    rr.setError("warning");
                    _correctorQueue.put(rr);
                }
            }
        }
        catch (Exception ex)
        {
            message = " Tu ignored: process error [" + ex.getMessage() +"]";
            // Line breaks in the exception text become " - " so the message stays on one line. For
            // example, "a\r\nb" becomes "a - b".
            message = message.replaceAll("\r?\n", " - ");
            ReaderError error = new ReaderError(message);
            ReaderResult rr = new ReaderResult();
            rr.setResultObject(error);
            rr.setError("error");
            _correctorQueue.put(rr);
        }

        return true;
    }

    /**
     * This method translates the Wordfast date (yyyyMMdd~HHmmss)
     * into a TMX date (yyyyMMddThhmmss'Z')
     *
     *  @param wfDate
     *   The Wordfast date
     *
     *  @return String
     *  The transformed date
     *
     */
    protected String toTmxDate(String wfDate)
    {
        String tmxDate = "";

        if ((!wfDate.equals(""))
            && (wfDate.length() >= 15))
        {
            // The separator at index 8 becomes 'T' and 'Z' is appended. For example,
            // "12345678~123456" becomes "12345678T123456Z". Everything from index 9 on is kept, so
            // longer input carries its extra characters through.
            tmxDate = wfDate.substring(0, 8) + 'T' + wfDate.substring(9) + 'Z';
        }
        else
        {
            // Formats the current UTC time; "HH" is the 24-hour hour field.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            tmxDate = formatter.format(new Date());
        }

        return tmxDate;
    }

    private static String escapeXml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Get the tag information linked to the segment
     *
     * @param  wordfastSegment
     * The Wordfast segment
     *
     * @return String
     * The tag information
     */
    protected String getTagInformation(String wordfastSegment)
    {
        // For each match whose second character is t, f or j, records its third character,
        // numbered from 1. For example, two such matches carrying a and b give "1=a,2=b". Returns
        // null when there are none. Each match must be at least three characters long.
        StringBuffer result = new StringBuffer();

        Matcher matcher = s_ampersands.matcher(wordfastSegment);

        int xAttr = 1;
        int pos = 0;
        while (matcher.find(pos))
        {
            String match = matcher.group();
            if((match.charAt(1) == 't')
               || (match.charAt(1) == 'f')
               || (match.charAt(1) == 'j'))
            {
                char letter = match.charAt(2);
                if (xAttr == 1)
                    result.append(xAttr + "=" + letter);
                else
                    result.append("," + xAttr + "=" + letter);

                xAttr++;
            }
            // The next search starts where the previous match ended, so matches never overlap.
            pos = matcher.end();
        }

        if (result.toString().trim().equals(""))
            return null;

        return result.toString();
    }
}
