/*
 * Holds one comment's text together with its phase name, username and a date stored as a bare
 * long. Every field is filled through a setter after the default constructor and stays null, or
 * zero for the date, until then.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

public class Comment {

  private String _commentContent;

  private long _date;

  private String _phaseName;

  private String _username;

  public String getCommentContent() {
    return _commentContent;
  }

  public long getDate() {
    return _date;
  }

  public String getPhaseName() {
    return _phaseName;
  }

  public String getUsername() {
    return _username;
  }

  public void setCommentContent(String commentContent) {
    this._commentContent = commentContent;
  }

  public void setDate(long date) {
    this._date = date;
  }

  public void setPhaseName(String phaseName) {
    this._phaseName = phaseName;
  }

  public void setUsername(String username) {
    this._username = username;
  }
}
