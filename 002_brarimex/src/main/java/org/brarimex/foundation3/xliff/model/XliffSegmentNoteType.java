package org.brarimex.foundation3.xliff.model;

public enum XliffSegmentNoteType { IMPORTANT, QUESTION, REVIEW, TRANSLATION; }
