package org.brarimex.foundation3.xliff.model;

public enum XliffSegmentAnnotatesEnum { SOURCE, TARGET; }
