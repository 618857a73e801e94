/*
 * Supplies blacklist terms for import one at a time through readTerm. It takes server details in
 * prepareReader, which may throw TmException, can validate terms into ImportStatistics, and is
 * released with close.
 */
package org.brarimex.tm3.api.blacklist;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;

public interface IBlacklistReader {

  void close();

  ImportStatistics getStatistics();

  void prepareReader(ServerInfo serverInfo) throws TmException;

  BlacklistTerm readTerm();

  ImportStatistics validateTerms(ProcessStatusListener listener);

}
