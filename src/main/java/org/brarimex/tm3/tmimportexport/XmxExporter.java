/*
 * Exports the contents of a TM to a file. It connects the connector, gives the TM's exporter an
 * XmxExporterWriter for the output file, and closes the writer and disconnects even when the
 * export fails. The configuration is only stored and returned, while the listener is handed to the
 * exporter for progress.
 */
package org.brarimex.tm3.tmimportexport;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmWriter;
import org.brarimex.tm3.api.TmException;

public class XmxExporter {

    // --- DATA -------------------------------------------------------------------

    private Configuration configuration;
    private ProcessStatusListener listener;

    // --- PUBLIC METHODS ---------------------------------------------------------

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * The writer is closed in the outer finally and disconnect runs in a nested finally, so the TM
     * is disconnected even if close throws. If connect fails, writer is still null and only
     * disconnect runs.
     */
    public BatchProcessResult exportXmx(ITmConnector tm, String outfile) throws TmException {
        ITmWriter writer = null;
        try {
            tm.connect();
            writer = new XmxExporterWriter(tm, outfile);
            return tm.getExporter().exportSegments(writer, getListener());
        } finally {
            try {
                if (writer != null) writer.close();
            } finally {
                tm.disconnect();
            }
        }
    }

    // --- ACCESSORS --------------------------------------------------------------

    public Configuration getConfiguration() {
        return configuration;
    }

    public ProcessStatusListener getListener() {
        return listener;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }
}
