/*
 * Adds synchronization to a glossary connector: it can run at once, reporting progress to a given
 * listener and returning statistics, or be scheduled.
 */
package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;

public interface ISynchronizableGlossaryConnector extends IGlossaryConnector {

  ProcessStatusListener getBackgroundListener();

  GlossarySynchronizerManager getSynchronizerManager();

  void scheduleSynchronize();

  void setBackgroundListener(ProcessStatusListener backgroundListener);

  List<SynchronizationStatistics> synchronize(ProcessStatusListener processStatusListener);
}
