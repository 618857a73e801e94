package org.brarimex.tm3.tmimportexport;

import java.io.IOException;
import java.io.Writer;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmWriter;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmx.common.Tu;

/**
 * Writes exported segments into a character stream: the file start (writeHeader) before the first
 * segment, each segment converted to a tu, and the file end (writeEnd) on close. The locales come
 * from the connected TM or are given.
 */
public abstract class AbstractStreamExporterWriter implements ITmWriter
{
    protected static final String EOL = System.getProperty("line.separator");

    protected final Writer _writer;
    protected final Locale _tmSrcLocale;
    private boolean _headerWritten;

    /** The TM must be connected: its locales are read here. */
    public AbstractStreamExporterWriter(ITmConnector tm, Writer w)
    {
        this(tm.getServerInfo().getSourceLocale(), tm.getServerInfo().getTargetLocale(), w);
    }

    public AbstractStreamExporterWriter(Locale srcLocale, Locale tgtLocale, Writer w)
    {
        _tmSrcLocale = srcLocale;
        _writer = w;
    }

    protected abstract Tu convert(XliffTmSegment segment);

    protected abstract void writeHeader() throws IOException;

    protected abstract void writeEnd() throws IOException;

    private void startOnce() throws IOException
    {
        if (!_headerWritten)
        {
            _headerWritten = true;
            writeHeader();
        }
    }

    @Override
    public void writeSegment(XliffTmSegment segment) throws TmException
    {
        try
        {
            startOnce();
            _writer.write(convert(segment).getXml());
            _writer.write(EOL);
        }
        catch (IOException ex)
        {
            throw new TmException("Cannot write the exported segment: " + ex.getMessage(), ex);
        }
    }

    /** Writes the file end (and the start if no segment came) and hands the stream to closeWriter. */
    @Override
    public void close()
    {
        try
        {
            startOnce();
            writeEnd();
            closeWriter(_writer);
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Cannot finish the export: " + ex.getMessage(), ex);
        }
    }

    /** Flushes the stream, which stays open: its owner closes it. */
    protected void closeWriter(Writer w)
    {
        try
        {
            w.flush();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Cannot finish the export: " + ex.getMessage(), ex);
        }
    }
}
