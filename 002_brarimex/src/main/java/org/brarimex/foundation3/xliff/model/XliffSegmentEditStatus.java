package org.brarimex.foundation3.xliff.model;

public enum XliffSegmentEditStatus { AUTO_PROPAGATED, LEVERAGED, MODIFIED; }
