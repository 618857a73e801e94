/*
 * Writes terms into a WF migration export, building each line with
 * ConversionUtils.buildMigrationWfLine instead of the regular WF line builder. The constructor
 * checks its arguments, writes the byte order mark that matches the encoding name, and wraps the
 * stream in an OutputStreamWriter for that charset. writeTerm appends one line per term ended with
 * the Windows line break, and close flushes and closes the stream. I/O failures are rethrown as
 * RuntimeException.
 */
package org.brarimex.tm3.solr.glossary.bilingual.wf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.io.model.BOM;
import org.brarimex.foundation3.io.model.EOL;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.IGlossaryWriter;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;

public class WfMigrationExportWriter implements IGlossaryWriter {

    private OutputStreamWriter _writer;

    public WfMigrationExportWriter(OutputStream outputStream, String encoding) {
        if (outputStream == null) {
            throw new RuntimeException(Messages.getString("WfWriter.0"));
        }
        if (StringUtils.isBlank(encoding)) {
            throw new RuntimeException(Messages.getString("WfWriter.1"));
        }

        try {
            // String.equals requires the exact spelling of an Encoding constant's name. Any other
            // name gets no BOM.
            if (encoding.equals(Encoding.UTF_8.getEncoding())) {
                outputStream.write(BOM.UTF_8.getBytes());
            } else if (encoding.equals(Encoding.UTF_16LE.getEncoding())) {
                outputStream.write(BOM.UTF_16LE.getBytes());
            } else if (encoding.equals(Encoding.UTF_16BE.getEncoding())) {
                outputStream.write(BOM.UTF_16BE.getBytes());
            } else if (encoding.equals(Encoding.UTF_32BE.getEncoding())) {
                outputStream.write(BOM.UTF_32BE.getBytes());
            } else if (encoding.equals(Encoding.UTF_32LE.getEncoding())) {
                outputStream.write(BOM.UTF_32LE.getBytes());
            }
        } catch (IOException iex) {
            throw new RuntimeException(iex);
        }

        // Charset.forName throws an unchecked exception if the name is unknown or unsupported.
        _writer = new OutputStreamWriter(outputStream, Charset.forName(encoding));
    }

    /**
     * Closing the OutputStreamWriter flushes its buffer and closes the underlying stream, so lines
     * written before close may not have reached the stream yet.
     */
    public void close() {
        try {
            _writer.close();
        } catch (IOException iex) {
            throw new RuntimeException(iex);
        }
    }

    @Override
    public void writeTerm(Term term) throws TmException {
        try {
            // The line and the line break are joined and written in one call. An IOException is
            // rethrown unchecked with its message kept.
            _writer.write(ConversionUtils.buildMigrationWfLine(term) + EOL.WIN.getEol());
        } catch (IOException iex) {
            throw new RuntimeException(iex.getMessage(), iex);
        }
    }
}
