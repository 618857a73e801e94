/*
 * Records a fixed hit span as an offset and a length; toString prints [offset:length], e.g. [4:3]
 * for offset 4, length 3.
 */
package org.brarimex.tm3.api.glossary;

public class HitPosition {

  private int _length;

  private int _offset;

  public HitPosition(int offset, int length) {
    _offset = offset;
    _length = length;
  }

  public int getLength() {
    return _length;
  }

  public int getOffset() {
    return _offset;
  }

  @Override
  public String toString() {
    return "[" + _offset + ":" + _length + "]";
  }

}
