/*
 * Checked exception for a rebuilt segment with no matching old segment.
 */
package org.brarimex.tm3.xliff.tools.swapper;

public class UnknownSegmentId extends Exception {
  private static final long serialVersionUID = 1L;

  public UnknownSegmentId(final String message) {
    super(message);
  }
}
