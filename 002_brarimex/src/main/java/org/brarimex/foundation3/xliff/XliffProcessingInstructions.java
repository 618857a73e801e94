package org.brarimex.foundation3.xliff;

public enum XliffProcessingInstructions { SUB; }
