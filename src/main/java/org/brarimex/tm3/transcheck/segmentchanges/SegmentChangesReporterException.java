/*
 * IllegalArgumentException that carries a SegmentChangesReporterErrorIdentifier, so callers can
 * tell the validation failures in createReport apart without parsing the localized message.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

public class SegmentChangesReporterException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  private SegmentChangesReporterErrorIdentifier _causeIdentifier;

  /**
   * Leaves the message null; only the identifier describes the cause.
   */
  public SegmentChangesReporterException(final SegmentChangesReporterErrorIdentifier causeIdentifier) {
    super();
    _causeIdentifier = causeIdentifier;
  }

  public SegmentChangesReporterException(final String exceptionMessage,
      final SegmentChangesReporterErrorIdentifier causeIdentifier) {
    super(exceptionMessage);
    _causeIdentifier = causeIdentifier;
  }

  public SegmentChangesReporterErrorIdentifier getCauseIdentifier() {
    return _causeIdentifier;
  }
}
