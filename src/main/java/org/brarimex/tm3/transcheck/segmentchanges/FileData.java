/*
 * Holds a file's path, fixed at construction, and an optional display name. The one-argument
 * constructor leaves the display name null.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

public class FileData {
  
  private String _displayName;
  
  private final String _path;
  
  public FileData(String path) {
    this(path, null);
  }
  
  public FileData(String path, String displayName) {
    super();
    _path = path;
    _displayName = displayName;
  }
  
  public String getDisplayName() {
    return _displayName;
  }
  
  public String getPath() {
    return _path;
  }
  
}
