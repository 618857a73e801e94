/*
 * Writes blacklist terms to an IBlacklistWriter, either all of them or only those matching a
 * concordance query. Progress goes to a listener and the outcome comes back as a batch result.
 */
package org.brarimex.tm3.api.blacklist;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.BatchProcessResult;

public interface IBlacklistExporter {

  BatchProcessResult exportTerms(IBlacklistWriter writer, BlacklistConcordanceQuery query,
      ProcessStatusListener listener);

  BatchProcessResult exportTerms(IBlacklistWriter writer, ProcessStatusListener listener);
}
