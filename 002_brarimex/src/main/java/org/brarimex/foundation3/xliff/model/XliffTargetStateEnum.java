package org.brarimex.foundation3.xliff.model;

public enum XliffTargetStateEnum { EXCLUDED, FINAL, NEEDS_TRANSLATION, SIGNED_OFF, TRANSLATED, TSRREVIEWED; }
