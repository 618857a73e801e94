/*
 * Holds one note: its text, the author's username and a long timestamp. SegmentData keeps these in
 * its notes list, and every field starts null or zero until it is set.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

public class SegmentNote {

  private String _content;

  private long _timestamp;

  private String _username;

  public String getContent() {
    return _content;
  }

  public long getTimestamp() {
    return _timestamp;
  }

  public String getUsername() {
    return _username;
  }

  public void setContent(String content) {
    this._content = content;
  }

  public void setTimestamp(long timestamp) {
    this._timestamp = timestamp;
  }

  public void setUsername(String username) {
    this._username = username;
  }

}
