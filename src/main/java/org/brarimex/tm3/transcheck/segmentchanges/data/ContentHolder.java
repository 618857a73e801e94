/*
 * Wraps one piece of text that is fixed at construction and cannot be changed afterwards.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

public class ContentHolder {

  private final String _text;

  public ContentHolder(String text) {
    this._text = text;
  }

  public String getText() {
    return _text;
  }

}
