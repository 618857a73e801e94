package org.brarimex.foundation3.xliff.model;

public enum XliffWhitespacePositionEnum { AFTER, BEFORE; }
