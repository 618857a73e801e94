/*
 * Points the stream-based XmxStreamExporterWriter at a UTF-8 file. Each constructor opens a
 * buffered writer for the file name and passes it to the parent, and closeWriter lets the parent
 * finish before the file is closed.
 */
package org.brarimex.tm3.tmimportexport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ITmConnector;

public class XmxExporterWriter extends XmxStreamExporterWriter {

	private static final String ENCODING = "UTF-8";
	
    /**
     * Open failures, such as a missing directory, become an unchecked RuntimeException, so the
     * constructors need no throws clause. w is assigned last, so it is null in the catch, and
     * closeQuietly accepts null.
     */
    private static Writer createFileWriter(String filename) {
    	Writer w = null;
        try {
            w = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(
                                    new File(filename)),XmxExporterWriter.ENCODING));
            return w;
        } catch (IOException ex) {
            IOUtils.closeQuietly(w);
            throw new RuntimeException(ex);
        }
    }
    
    public XmxExporterWriter(Locale srcLocale, Locale tgtLocale, String filename) {
        super(srcLocale, tgtLocale, createFileWriter(filename));
    }

    public XmxExporterWriter(ITmConnector tm, String filename) {
        super(tm, createFileWriter(filename));
    }
    
    @Override
    protected void closeWriter(Writer w) {
    	// The parent's closeWriter runs first, then the file is closed quietly, so a failure on
    	// close is not reported.
    	super.closeWriter(w);
    	IOUtils.closeQuietly(w);
    }
}
