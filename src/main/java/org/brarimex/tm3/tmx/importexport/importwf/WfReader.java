/*
 * Reads a Wordfast text memory file line by line as the producing side of a ReaderResultQueue.
 * Blank lines and lines starting with "xx" are dropped. The first remaining line is parsed as the
 * header, and its values go into the shared ImportOptions. Each later line is queued unparsed as a
 * String, for a consumer that splits it on tabs. An IOException becomes a single "fatalerror"
 * result, and producerDone is called on every exit path.
 */
package org.brarimex.tm3.tmx.importexport.importwf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.brarimex.tm3.tmx.common.EditUtil;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.wf.common.WordFastHeader;

/**
 * WordFastReader.
 *
 */
public class WfReader
{
    /**
     * Receives one result per data line; the header line is never put on it.
     */
    private ReaderResultQueue _queue;
    /**
     * Written here with the detected encoding and the header values, then read by later phases
     * such as the corrector's source-language comparison.
     */
    private ImportOptions _importOptions;

    /**
     * WordFastReader constructor.
     *
     * @param  queue
     * The queue
     * @param  importOptions
     * the tmx analyse result
     */
    public WfReader(ReaderResultQueue queue, ImportOptions importOptions)
    {
        _queue = queue;
        _importOptions = importOptions;
    }

    /**
     * Analyse the passed in file.
     *
     * @param  wfFile
     * The file to analyse
     *
     * @throws IOException
     * if an I/O error occurs
     */
    public void analyse(File wfFile)
        throws IOException
    {
        String filePath = wfFile.getCanonicalPath();

        FileStatus status = FileUtils.getStatus(new File(filePath));
        // The encoding that FileUtils reports for the file sets both the reader's charset below
        // and the import option.
        String encoding = status.getEncoding().getEncoding();

        if(encoding != null)
            _importOptions.setEncoding(encoding);

        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader( new FileInputStream(filePath), Charset.forName( encoding ) ));

            String line;
            boolean gotHeader = false;
            try
            {
                while ((line = in.readLine()) != null)
                {
                    // Blank lines are skipped before the header test, so leading blank lines never
                    // become the header.
                    if ((StringUtils.isBlank(line)))
                    {
                        continue;
                    }

                    // Skip lines starting with "xx"
                    if (line.startsWith("xx"))
                        continue;
                    else
                        line = EditUtil.fixInvalidXmlChars(line);

                    // Only the first kept line is parsed as a header; it is consumed here and not
                    // queued, so every queued line is data.
                    if (!gotHeader)
                    {
                        WordFastHeader header = new WordFastHeader(line);
                        _importOptions.setVersion(header.getVersion());
                        _importOptions.setDeclaredSourceLanguage(header.getSourceLocale());
                        _importOptions.setHeaderUser(header.getWordFastUsers());
                        _importOptions.setHeaderAttribute1(header.getAttribute(0));
                        _importOptions.setHeaderAttribute2(header.getAttribute(1));
                        _importOptions.setHeaderAttribute3(header.getAttribute(2));
                        _importOptions.setHeaderAttribute4(header.getAttribute(3));
                        gotHeader = true;
                    }
                    else
                    {
                        // push the line on the queue
                        ReaderResult rr = new ReaderResult();
                        rr.setResultObject(line);
                        // A true result from put ends reading early; the inner finally still
                        // closes the file.
                        if (_queue.put(rr))
                        {
                            break;
                        }
                    }
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ex)
        {
            ReaderError error = new ReaderError(ex.getMessage());
            ReaderResult rr = new ReaderResult();
            rr.setResultObject(error);
            rr.setError("fatalerror");
            _queue.put(rr);
        }
        finally
        {
            // Runs after both a normal end and a caught IOException, so the consumer is always
            // told that no more lines will come.
            _queue.producerDone();
        }
    }
}
