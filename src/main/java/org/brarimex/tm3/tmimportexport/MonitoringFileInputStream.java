package org.brarimex.tm3.tmimportexport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file stream that counts the bytes read from it, for progress reports.
 */
public class MonitoringFileInputStream extends FileInputStream
{
    private final long m_total;
    private long m_counter;

    public MonitoringFileInputStream(String p_fileName) throws FileNotFoundException
    {
        super(p_fileName);
        m_total = new File(p_fileName).length();
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b >= 0)
            m_counter++;
        return b;
    }

    @Override
    public int read(byte[] p_buffer) throws IOException
    {
        return read(p_buffer, 0, p_buffer.length);
    }

    @Override
    public int read(byte[] p_buffer, int p_offset, int p_length) throws IOException
    {
        int n = super.read(p_buffer, p_offset, p_length);
        if (n > 0)
            m_counter += n;
        return n;
    }

    @Override
    public long skip(long p_count) throws IOException
    {
        long n = super.skip(p_count);
        m_counter += n;
        return n;
    }

    /** Bytes read (or skipped) so far. */
    public long getCounter()
    {
        return m_counter;
    }

    /** Length of the file; at least 1, so it can divide. */
    public long getTotal()
    {
        return Math.max(m_total, 1);
    }
}
