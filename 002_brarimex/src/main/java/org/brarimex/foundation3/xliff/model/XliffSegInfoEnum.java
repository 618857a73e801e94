package org.brarimex.foundation3.xliff.model;

public enum XliffSegInfoEnum { PHASENAME, TIMESTAMP, TOOLNAME, TOOLVERSION, USERNAME; }
