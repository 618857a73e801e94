/*
 * Supplies a ProcessStatusListener that ignores every progress update, for callers that must pass
 * a listener but need no progress reporting.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

import java.io.IOException;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;

public class DummyListener implements ProcessStatusListener {

  @Override
  public void listen(int entryCount, int percentage, String message) throws IOException {
    // This listener doesn't listen
  }
}
