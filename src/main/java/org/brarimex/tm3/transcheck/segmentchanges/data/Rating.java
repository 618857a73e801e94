/*
 * Holds one rating: grade and score as plain strings, the phase, the rater's username and a long
 * timestamp. Every field is filled through a setter after the default constructor.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

public class Rating {

  private String _grade;

  private String _phase;

  /**
   * Kept as a String, so no numeric range or format is checked when it is set.
   */
  private String _score;

  private long _timestamp;

  private String _username;

  public String getGrade() {
    return _grade;
  }

  public String getPhase() {
    return _phase;
  }

  public String getScore() {
    return _score;
  }

  public long getTimestamp() {
    return _timestamp;
  }

  public String getUsername() {
    return _username;
  }

  public void setGrade(String grade) {
    this._grade = grade;
  }

  public void setPhase(String phase) {
    this._phase = phase;
  }

  public void setScore(String score) {
    this._score = score;
  }

  public void setTimestamp(long timestamp) {
    this._timestamp = timestamp;
  }

  public void setUsername(String username) {
    this._username = username;
  }

}
