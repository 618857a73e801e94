/*
 * Reads XLIFF segments one at a time for import. A caller prepares the reader with server info and
 * can set a Configuration, an invalid-segment handler and a flag about modification and creation
 * user dates. The reader gathers import statistics, and it can also validate its whole input
 * against a progress listener.
 */
package org.brarimex.tm3.api;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public interface ITmReader extends IBaseReader
{
    /**
     * Name of a key in the Configuration passed to setConfiguration. The explicit modifiers change
     * nothing, because fields in an interface are always public static final.
     */
    public static final String CONFIG_IGNORE_PRIVATE_TUS = "tm.importer.reader.ignorePrivateTus";

    void close();

    ImportStatistics getStatistics();

    /**
     * prepareReader is the only method here that declares TmException.
     */
    void prepareReader( ServerInfo serverInfo ) throws TmException;

    XliffSegment readSegment();

    void setConfiguration( Configuration configuration );

    void setInvalidSegmentsHandler( ITmInvalidSegmentsHandler invalidSegmentsHandler );

    void setModificationAsCreationUserDate( boolean modificationAsCreationUserDate );

    ImportStatistics validateSegments( ProcessStatusListener processStatusListener );
}
