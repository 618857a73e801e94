/*
 * Immutable pair of a phase name and the name of its process. Both values are set once in the
 * constructor and only read afterwards.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

public class Phase {
  
  private final String _phaseName;
  
  private final String _processName;
  
  public Phase(String phaseName, String processName) {
    super();
    _phaseName = phaseName;
    _processName = processName;
  }
  
  public String getPhaseName() {
    return _phaseName;
  }
  
  public String getProcessName() {
    return _processName;
  }
  
}
