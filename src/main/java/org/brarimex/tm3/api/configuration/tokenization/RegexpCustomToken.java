/*
 * Describes one user-defined token by a name, a regular expression string and an integer sequence
 * value, all set at construction and changeable afterwards.
 */
package org.brarimex.tm3.api.configuration.tokenization;

public class RegexpCustomToken {

  private String _name;
  private String _regex;
  private int _sequenceValue;

  /**
   * No argument is checked, and the regex is stored as plain text, not compiled here.
   */
  public RegexpCustomToken(String name, String regex, int sequenceValue) {
    _name = name;
    _regex = regex;
    _sequenceValue = sequenceValue;
  }

  public String getName() {
    return _name;
  }

  public String getRegex() {
    return _regex;
  }

  public int getSequenceValue() {
    return _sequenceValue;
  }

  public void setName(String name) {
    this._name = name;
  }

  public void setRegex(String regex) {
    this._regex = regex;
  }

  public void setSequenceValue(int sequenceValue) {
    this._sequenceValue = sequenceValue;
  }

}
