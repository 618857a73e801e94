package org.brarimex.tm3.api.glossary;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;

@Deprecated
public interface IGlossaryImporter {

	/**
	 * importTerms reports its outcome in the returned result, while validateTerms may throw
	 * TmException.
	 */
	BatchProcessResult importTerms(IGlossaryReader reader, UpdateOption updateOption, ProcessStatusListener listener);

	/**
	 * This is an indication of the total number of terms to import when known in
	 * advance.
	 */
	void setTermCount(int termCount);

	ImportStatistics validateTerms(IGlossaryReader reader, ProcessStatusListener listener) throws TmException;
}
