/*
 * Writes every segment the TM's exporter supplies into a TMX file. It connects to the TM, wraps
 * the output path in a TmxExporterWriter, and lets tm.getExporter() push segments into that
 * writer, reporting to the optional listener. The stored configuration is not read during the
 * export.
 */
package org.brarimex.tm3.tmimportexport;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmWriter;
import org.brarimex.tm3.api.TmException;

/**
 * Facade for performing TMX exports.
 */
public class TmxExporter {

    private Configuration configuration;

    private ProcessStatusListener listener;

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * The nested finally blocks close the writer first and then disconnect, and disconnect still
     * runs if close throws. If connect or writer creation fails, writer stays null, so only
     * disconnect runs.
     */
    public BatchProcessResult exportTmx(ITmConnector tm, String outputFile) throws TmException {
        ITmWriter writer = null;
        try {
            tm.connect();
            writer = new TmxExporterWriter(tm, outputFile);
            return tm.getExporter().exportSegments(writer, getListener());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } finally {
                tm.disconnect();
            }
        }
    }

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
