/*
 * Writes glossary terms to an IGlossaryWriter, either all terms or only those matching a query.
 * Progress goes to a listener, and the outcome comes back as a batch result.
 */
package org.brarimex.tm3.api.glossary;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.BatchProcessResult;

public interface IGlossaryExporter {

  BatchProcessResult exportTerms(IGlossaryWriter writer,
      GlossaryConcordanceQuery query, ProcessStatusListener listener);

  BatchProcessResult exportTerms(IGlossaryWriter writer,
      ProcessStatusListener listener);
}
