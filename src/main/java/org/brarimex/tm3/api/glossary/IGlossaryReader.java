/*
 * Supplies glossary terms one at a time through readTerm. prepareReader takes the glossary
 * connector the reader works against, and close ends reading. Import statistics and a validation
 * pass are also offered.
 */
package org.brarimex.tm3.api.glossary;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.IBaseReader;
import org.brarimex.tm3.api.TmException;

public interface IGlossaryReader extends IBaseReader {

	public void close();

	public ImportStatistics getStatistics();

	public void prepareReader(IGlossaryConnector connector) throws TmException;

	public Term readTerm();

	ImportStatistics validateTerms(ProcessStatusListener listener);
}
