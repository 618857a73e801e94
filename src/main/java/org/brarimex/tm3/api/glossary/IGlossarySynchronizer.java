package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.TmException;

/**
 * Instances come from GlossarySynchronizerManager.getSynchronizer, through the provider registered
 * for the info class.
 */
public interface IGlossarySynchronizer {

  /**
   * Performs synchronization and returns its statistics.
   */
  public List<SynchronizationStatistics> synchronize(ProcessStatusListener statusListener)
      throws TmException;

  /**
   * Tests the connection and returns the errors found, if any.
   */
  public List<String> testConnection(ProcessStatusListener statusListener);
}
