package org.brarimex.foundation3.xliff.model;

public enum XliffTargetStateQualifierEnum { ALIGNED, CLIENT_PROVIDED, EXACT_MATCH, FUZZY_MATCH, GOLDEN_MATCH, IN_CONTEXT_MATCH, MT_SUGGESTION, NO_MATCH; }
