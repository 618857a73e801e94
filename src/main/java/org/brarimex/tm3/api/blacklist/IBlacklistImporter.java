/*
 * Deprecated importer that pulls terms from an IBlacklistReader. It either validates them into
 * ImportStatistics or imports them under an UpdateOption, sending progress to a listener, and it
 * also takes a term count through its own setter.
 */
package org.brarimex.tm3.api.blacklist;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;

/**
 * @deprecated This interface should no longer be used.
 */

@Deprecated
public interface IBlacklistImporter {

  BatchProcessResult importTerms(IBlacklistReader reader, UpdateOption option, ProcessStatusListener listener);

  void setTermCount(int termCount);

  ImportStatistics validateTerms(IBlacklistReader reader, ProcessStatusListener listener) throws TmException;

}
