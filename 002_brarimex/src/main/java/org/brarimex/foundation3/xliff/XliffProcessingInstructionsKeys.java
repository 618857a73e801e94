package org.brarimex.foundation3.xliff;

public enum XliffProcessingInstructionsKeys { PARAGRAPH_ID; }
