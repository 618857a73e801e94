/*
 * Contract for TMX converters: attach a progress listener, then convert a file in place, a stream
 * into a writer, or an already loaded Document for a given target locale.
 */
package org.brarimex.tm3.tmx.convertprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.dom4j.Document;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;

public interface TmxConvertProcessor
{
    public void setListener(ProcessStatusListener p_listener);

    public void process(String p_file, String p_trglocale) throws IOException;

    public boolean process(InputStream p_xml, Writer p_writer, String p_trglocale) throws IOException;

    public boolean process(Document p_doc, String p_trglocale);
}
